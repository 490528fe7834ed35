/*
 * Computes a SHA1 digest of a user name and the user's stored password through CryptoUtils, so
 * that a presented token can be compared against it.
 */
package com.alvitra.sef.security;

import com.alvitra.lib.utils.CryptoUtils;

import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class ApiKeyTokenDigestCalculator implements DigestCalculator {
  @Override
  public String calculateDigest(String userName, User user, Map<String, String> parameters) throws SecurityManagerException {
    try {
      // An explicit userName is used exactly as given; only the fallback entity name is lowercased
      // before hashing.
      return CryptoUtils.calculateDigest((userName != null ? userName : user.getName().toString().toLowerCase()), user.getPassword(), "SHA1");
    } catch (NoSuchAlgorithmException exception) {
      throw new SecurityManagerException(6084, exception, user.getName().toString());
    }
  }
}
