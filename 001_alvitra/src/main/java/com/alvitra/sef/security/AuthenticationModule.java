/*
 * Contract for a pluggable module that checks a credential of a given AuthenticationType against a
 * User, optionally with a DigestCalculator.
 */
package com.alvitra.sef.security;

import com.alvitra.sef.mf.admin.module.Module;

import java.util.Map;

public interface AuthenticationModule extends Module {

  boolean authenticate(AuthenticationType type, String userName, User user, String credential, Map<String, String> parameters, DigestCalculator calculator)
      throws SecurityManagerException;
}
