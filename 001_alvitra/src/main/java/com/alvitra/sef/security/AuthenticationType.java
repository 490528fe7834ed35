/*
 * Kinds of credential that authenticate can be asked to check.
 */
package com.alvitra.sef.security;

public enum AuthenticationType {
  USER_ONLY, PASSWORD_PLAIN_TEXT, DIGEST, CREDENTIALS_WITH_KEY, CREDENTIALS_WITH_KEYSTORE
}
