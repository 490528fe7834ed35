/*
 * Exception for JSON serializer failures: each public constructor passes an error code, a reason
 * text and/or a cause, and an optional Severity straight to SerializerException, while the init
 * override sets the JSON event id and the OMF error prefix.
 */
package com.alvitra.omf.json;

import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.sdo.enums.Severity;

public class JSONSerializerException extends SerializerException
{
  public static final String EVENT_ID = "exception.omf.JSONSerializer";

  /* 
   * constructors
   */
  public JSONSerializerException(int errcode, String reason)
  {
    super(errcode, reason);
  }

  public JSONSerializerException(int errcode, Throwable reason)
  {
    super(errcode, reason);
  }

  public JSONSerializerException(int errcode, String reason, Throwable reason1)
  {
    super(errcode, reason, reason1);
  }


  public JSONSerializerException(int errcode, String reason, Severity severity)
  {
    super(errcode, reason, severity);
  }

  public JSONSerializerException(int errcode, Throwable reason, Severity severity)
  {
    super(errcode, reason, severity);
  }

  public JSONSerializerException(int errcode, String reason, Throwable reason1, Severity severity)
  {
    super(errcode, reason, reason1, severity);
  }

  /**
   * These two constructors take no error code and are protected, so only subclasses and classes in
   * this package can use them.
   */
  protected JSONSerializerException()
  {
    super();
  }

  protected JSONSerializerException(String reason)
  {
    super(reason);
  }

  @Override
  protected void init()
  {
    // eventId and errPrefix are inherited fields.
    eventId = EVENT_ID;
    errPrefix = "OMF";
  }

  @Override
  protected String getPrefix()
  {
    // Fixed label that does not vary with the error code or reason.
    return "JSON Serializer Exception";
  }
}
