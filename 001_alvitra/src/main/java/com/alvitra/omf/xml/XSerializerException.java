/*
 * Exception type for XML serializer errors. Every public constructor passes its arguments to
 * SerializerException unchanged. init and getPrefix are overridden to supply this type's event id,
 * "OMF" error prefix and display text.
 */
package com.alvitra.omf.xml;

import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.sdo.enums.Severity;

public class XSerializerException extends SerializerException {

  /**
   * Assigned to the inherited eventId field by init.
   */
  public static final String EVENT_ID = "exception.omf.XSerializer";

  public XSerializerException(int code, String identifier) {
    super(code, identifier);
  }

  public XSerializerException(int code, Throwable throwable) {
    super(code, throwable);
  }

  public XSerializerException(int code, String identifier, Throwable throwable) {
    super(code, identifier, throwable);
  }

  public XSerializerException(int code, String identifier, Severity severity) {
    super(code, identifier, severity);
  }

  public XSerializerException(int code, Throwable throwable, Severity severity) {
    super(code, throwable, severity);
  }

  public XSerializerException(int code, String identifier, Throwable throwable, Severity severity) {
    super(code, identifier, throwable, severity);
  }

  protected XSerializerException() {
    super();
  }

  protected XSerializerException(String identifier) {
    super(identifier);
  }

  /**
   * Initialize the exception.
   *********************************************************************/
  protected void init() {

    // Sets fields inherited from SerializerException.
    eventId = EVENT_ID;
    errPrefix = "OMF";
  }

  /**
   * Get the exception prefix.
   ********************************************************************/
  protected String getPrefix() {

    // Fixed label that identifies XML serializer errors.
    return "XML Serializer Exception";
  }
}
