/*
 * Computes a SHA1 digest of a lowercased user name and the password; the static form works without
 * a User instance.
 */
package com.alvitra.sef.security;

import com.alvitra.lib.utils.CryptoUtils;

import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class HttpSecurityDigestCalculator implements DigestCalculator {
  @Override
  public String calculateDigest(String userName, User user, Map<String, String> parameters) throws SecurityManagerException {
    return calculateDigest((userName != null ? userName : user.getName().toString().toLowerCase()), user.getPassword());
  }

  public static String calculateDigest(String username, String password) {
    try {
      // The name is lowercased even when passed explicitly, a null username throws
      // NullPointerException, and a missing SHA1 provider becomes an unchecked RuntimeException.
      return CryptoUtils.calculateDigest(username.toLowerCase(), password, "SHA1");
    } catch (NoSuchAlgorithmException exception) {
      throw new RuntimeException("No method SHA1", exception);
    }
  }
}
