/*
 * Strategy that derives a digest string from a user's stored password and request parameters.
 */
package com.alvitra.sef.security;

import java.util.Map;

public interface DigestCalculator {

  String calculateDigest(String userName, User user, Map<String, String> parameters) throws SecurityManagerException;
}
