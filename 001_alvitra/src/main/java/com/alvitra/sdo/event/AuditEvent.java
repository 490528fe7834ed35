package com.alvitra.sdo.event;

import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SDOPropertyException;
import com.alvitra.sdo.SDORuntimeException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sef.utils.Utils;

/**
 * An audit event carrying audit data, a severity, a content type
 * and an optional reference key.
 *
 */
public
final class AuditEvent
  extends AbstractMutableEvent
  implements EventDatagram
{


  /** The enumerated content types of optional "contentType" custom user property. */
  public enum ContentType { BYTES, OBJECT, TEXT, XML, SQL, ROW_SET, MAP }
  /** Generic audit event identifier. */
  public static final String DEFAULT_EVENT_ID = "event.audit";
  /** Process audit event identifier. */
  public static final String PROCESS_EVENT_ID = "event.audit.process";
  /** Content type user defined property name. */
  protected static final String CONTENT_TYPE_PROPERTY = "contentType";
  /** Reference key user defined property name. */
  protected static final String REFERENCE_KEY_PROPERTY = "referenceKey";
  /** Transaction audit event identifier. */
  public static final String SQL_EVENT_ID = "event.audit.sql";
  /** User audit event identifier. */
  public static final String USER_EVENT_ID = "event.audit.user";

  /**
   * Null means no audit data has been set yet.
   */
  protected String data = null;
  protected Severity severity = Severity.GENERIC;


  /**
   * The Severity annotation must be added before the content type default is set, on both
   * constructors.
   */
  protected AuditEvent ()
  { addAnnotations(); initContentType(); }


  protected AuditEvent (String eventId) throws SDOFormatException
  {
    super(eventId);
    addAnnotations();
    initContentType();
  }


  // Initialize the content type property with its default value.
  void initContentType ()
  {
    try
    {
      // Every audit event starts out as TEXT, so getContentType does not fail on a freshly built
      // event.
      setContentType(ContentType.TEXT);
    }
    catch (Exception exception)
    { throw new SDORuntimeException("Adding property 'contentType' failed.", exception); }
  }


  /** Sets the audit data to the specified String */
  public void setAuditData (String data) throws SecurityViolationException
  {
    assertState();
    assertWriteAccess();
    this.data = data;
  }


  /**
   * Gets the return data from the audit event.
   */
  public String getAuditData () throws SecurityViolationException
  {
    assertReadAccess();
    return data;
  }


  /**
   * Sets the severity of the audit event.
   * Defaults to "Severity.GENERIC".
   */
  public void setSeverity (Severity severity) throws SecurityViolationException
  {
    assertState();
    assertWriteAccess();
    this.severity = severity;
  }


  /**
   * Returns the severity from of the audit event.
   *
   */
  public Severity getSeverity () throws SecurityViolationException
  {
    assertReadAccess();
    return severity;
  }


  /**
   * Returns the type of content of an auditEvent entry.
   * 
   */
  public ContentType getContentType () throws SecurityViolationException, SDOException
  {
    assertState();
    assertReadAccess();
    // The property is stored as the enum name. A value that is not a ContentType name makes
    // valueOf throw IllegalArgumentException.
    return ContentType.valueOf((String)getEventObjectProperty(CONTENT_TYPE_PROPERTY));
  }


  /**
   * Sets the content type of an auditEvent entry.
   * 
   */
  public void setContentType (ContentType type) throws SecurityViolationException, SDOException
  {
    assertState();
    assertWriteAccess();
    // The enum name is stored rather than the enum, so the property stays a plain String. A null
    // type throws NullPointerException.
    setProperty(CONTENT_TYPE_PROPERTY, type.name());
  }


  /**
   * Returns an arbitrary reference key from an audit event.
   * 
   */
  public String getReferenceKey () throws SecurityViolationException, SDOException
  {
    assertState();
    assertReadAccess();
    // This returns null when no reference key has been set, because it is an optional property.
    return (String)getEventObjectProperty(REFERENCE_KEY_PROPERTY);
  }


  /**
   * Sets an arbitrary reference key, such as a correlation ID,
   * user name or session ID.
   * 
   */
  public void setReferenceKey (String key) throws SecurityViolationException, SDOException
  {
    assertState();
    assertWriteAccess();
    // The key is stored as a user property and not a field, so equals below does not compare it.
    setProperty(REFERENCE_KEY_PROPERTY, key);
  }


  // Audit events carry no acknowledgement data.
  @Override
  protected Object getAcknowledgementData () throws SecurityViolationException
  { return null; }


  protected void addAnnotations ()
  {
    // This uses addAnnotationSafe, because the public addAnnotation may be overridden or
    // restricted. A failure in the constructor is turned into an unchecked exception.
    try
    { addAnnotationSafe("Severity", "//severity"); }
    catch (Exception exception)
    { throw new SDORuntimeException("Adding annotation 'Severity' failed.", exception); }
  }

  // Get type of event property, annotated, or core event property.
  //
  protected Class getPropertyClass (String sdrPath) throws SDOPropertyException
  {
    // Only these two paths resolve, and both are typed String. Any other path, including annotated
    // ones, is rejected.
    if ( sdrPath.equals("//data") ||
         sdrPath.equals("//severity") )    return String.class;

    throw new SDOPropertyException(getInvalidSDRPathMessage(sdrPath));
  }


  public boolean equals (Object object)
  {
    // Only data and severity are compared locally. Content type and reference key are event
    // properties left to the base class equals.
    return this == object || (object instanceof AuditEvent && super.equals(object)
                && Utils.equalsNullSafe(data, ((AuditEvent)object).data)
                && Utils.equalsNullSafe(severity, ((AuditEvent)object).severity));
  }


}
