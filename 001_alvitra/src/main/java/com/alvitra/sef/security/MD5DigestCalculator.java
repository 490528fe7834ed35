/*
 * Builds an HTTP Digest style response hash with MD5. HA1 hashes user, realm and password; HA2
 * hashes method and uri; the result hashes HA1, nonce and HA2. The realm, method, uri and nonce
 * entries must all be present, and every failure surfaces as SecurityManagerException.
 */
package com.alvitra.sef.security;

import com.alvitra.lib.utils.CryptoUtils;

import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class MD5DigestCalculator implements DigestCalculator {

  @Override
  public String calculateDigest(String userName, User user, Map<String, String> parameters) throws SecurityManagerException {
    if (parameters == null)
      throw new SecurityManagerException(6084, "MD5DigestCalculator: Parameters for are null.");
    return calculateDigest((userName != null ? userName : user.getName().toString().toLowerCase()), user.getPassword(), parameters);
  }

  private static String calculateDigest(String userName, String password, Map<String, String> parameters) throws SecurityManagerException {
    try {
      // A null password is hashed as empty; for example, user bob in realm R with no password
      // gives the MD5 of "bob:R:". getBytes uses the platform default charset.
      String HA1 = calculateDigest((userName + ":" + getParameter(parameters, "realm") + ":" + (password != null ? password : "")).getBytes());
      String HA2 = calculateDigest((getParameter(parameters, "method") + ":" + getParameter(parameters, "uri")).getBytes());
      return calculateDigest((HA1 + ":" + getParameter(parameters, "nonce") + ":" + HA2).getBytes());
    } catch (SecurityManagerException exception) {
      // Rethrows with the same code and message, but with the user name attached as the entity.
      throw new SecurityManagerException(exception.getErrorCode(), exception.getErrorMessage(), userName);
    }
  }

  private static String calculateDigest(byte[] data) throws SecurityManagerException {
    try {
      return CryptoUtils.calculateDigest(data, "MD5");
    } catch (NoSuchAlgorithmException exception) {
      throw new SecurityManagerException(6084, exception);
    }
  }

  private static String getParameter(Map<String, String> parameters, String name) throws SecurityManagerException {
    String result = parameters.get(name);
    // An absent key and a key mapped to null both fail here.
    if (result == null)
      throw new SecurityManagerException(6084, "MD5DigestCalculator: Parameter '" + name + "' is null.");
    return result;
  }
}
