/*
 * Checked exception for rejected rule changes and failed rule serialization, built from a message,
 * a cause, or both.
 */
package com.alvitra.sef.network.http.server.apicustomizer;

public class APICustomizerException extends Exception {

  public APICustomizerException(String message) {
    super(message);
  }

  public APICustomizerException(String message, Throwable cause) {
    super(message, cause);
  }

  public APICustomizerException(Throwable cause) {
    super(cause);
  }
}
