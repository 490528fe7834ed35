/*
 * Computes a SHA1 digest from the key found in the parameters and the user's stored password, and
 * checks a presented digest against it.
 */
package com.alvitra.sef.security;

import com.alvitra.lib.utils.CryptoUtils;

import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Objects;

public class SHA1DigestCalculator implements DigestCalculator {

  @Override
  public String calculateDigest(String userName, User user, Map<String, String> parameters) throws SecurityManagerException {
    return calculateDigest((userName != null ? userName : user.getName().toString()), (parameters != null ? parameters.get("key") : null), user.getPassword());
  }

  public static String calculateDigest(String userName, String key, String password) throws SecurityManagerException {
    try {
      // Only key and password enter the digest; userName merely labels the exception if SHA1 is
      // unavailable.
      return CryptoUtils.calculateDigest(key, password, "SHA1");
    } catch (NoSuchAlgorithmException exception) {
      throw new SecurityManagerException(6084, exception, userName);
    }
  }

  public static boolean authenticate(User user, String digest, String key) throws SecurityManagerException {
    String calculatedDigest = calculateDigest(user.getName().toString(), key, user.getPassword());
    // Objects.equals treats two null digests as equal.
    return Objects.equals(calculatedDigest, digest);
  }
}
