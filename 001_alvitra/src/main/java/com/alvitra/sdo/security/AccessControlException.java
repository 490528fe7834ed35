/*
 * Exception raised when an access-control rule is broken, such as AccessControl rejecting an
 * invalid read, write or transmit mode.
 */
package com.alvitra.sdo.security;

import com.alvitra.sdo.SDOException;

/**
 * Reports context security checks violations.
 */
public class AccessControlException extends SDOException {

  public AccessControlException(String message) {
    super(message);
  }

  public AccessControlException(String message, Throwable exception) {
    super(message, exception);
  }

  public AccessControlException(Throwable exception) {
    super(exception);
  }

  /**
   * The text holds only the message; any cause is left out.
   */
  public String toString() {
    return "Access Control Exception: " + this.getMessage();
  }
}
