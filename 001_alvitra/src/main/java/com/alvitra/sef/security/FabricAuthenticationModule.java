/*
 * Authentication module that compares credentials with the User's stored password. A user without
 * a password passes the user-only check. A plain-text check requires both sides to be null or
 * equal. Digests come from the supplied calculator, or from SHA1DigestCalculator when none is
 * given, and are then compared with the presented digest.
 */
package com.alvitra.sef.security;

import java.util.Map;
import java.util.Objects;

public class FabricAuthenticationModule extends AbstractAuthenticationModule {

  @Override
  protected boolean authenticateUserOnly(User user) throws SecurityManagerException {
    return user.getPassword() == null;
  }

  @Override
  protected boolean authenticatePasswordPlainText(User user, String authPasswordPlainText) throws SecurityManagerException {
    return (user.getPassword() == null && authPasswordPlainText == null) || (user.getPassword() != null && authPasswordPlainText != null && user.getPassword().equals(authPasswordPlainText));
  }

  private static final DigestCalculator DEFAULT_CALCULATOR = new SHA1DigestCalculator();

  @Override
  protected boolean authenticateDigest(String userName, User user, String digest, Map<String,String> parameters, DigestCalculator digestCalculator) throws SecurityManagerException {
    String calculatedDigest = (digestCalculator != null ? digestCalculator : DEFAULT_CALCULATOR).calculateDigest(userName, user, parameters);
    // Objects.equals means that two null digests also count as a match.
    return Objects.equals(calculatedDigest, digest);
  }
}
