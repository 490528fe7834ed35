/*
 * Exception for security manager failures, carrying a numeric error code, a message or cause or
 * both, and optionally the name of the user, group or organization involved.
 */
package com.alvitra.sef.security;

import com.alvitra.sdo.IAbstractExceptionEvent;

public class SecurityManagerException extends IAbstractExceptionEvent {

  /**
   * Event identifier that init writes into the inherited eventId field.
   */
  public static final String EVENT_ID = "exception.security.Manager";

  // User, group, or organization name
  private String entity;

  public SecurityManagerException(int errorCode, String errorMessage) {
    super(errorCode, errorMessage);
  }

  public SecurityManagerException(int errorCode, Throwable cause) {
    super(errorCode, cause);
  }

  public SecurityManagerException(int errorCode, String errorMessage, Throwable cause) {
    super(errorCode, errorMessage, cause);
  }

  /**
   * Constructors that take an entity record it for getEntity; the other constructors leave it
   * null.
   */
  public SecurityManagerException(int errorCode, String errorMessage, String entity) {
    super(errorCode, errorMessage);
    this.entity = entity;
  }

  public SecurityManagerException(int errorCode, Throwable cause, String entity) {
    super(errorCode, cause);
    this.entity = entity;
  }

  public SecurityManagerException(int errorCode, String errorMessage, Throwable cause, String entity) {
    super(errorCode, errorMessage, cause);
    this.entity = entity;
  }

  protected SecurityManagerException() {
    super();
  }

  protected SecurityManagerException(String errorMessage) {
    super(errorMessage);
  }

  /**
   * Fills the inherited eventId and errPrefix fields with this class's values.
   */
  @Override
  protected void init() {
    eventId = EVENT_ID;
    errPrefix = "SEF";
  }

  @Override
  protected String getPrefix() {
    return "Security Manager Exception";
  }

  public String getEntity() {
    return entity;
  }
}
