package com.alvitra.sdo.event;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.EventAnnotation;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SDOPropertyException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sef.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mail event streaming data objects are mutable <code>EventDatagram</code>s that implement an e-mail
 * datagram.
 * 
 * @see  AbstractMutableEvent
 * @see  EventDatagram
 */
public final
class MailEvent extends AbstractMutableEvent
                implements EventDatagram
{

  /*-------------- Public Inner Static Attachment Class -------------*/

  public static
  class MailAttachment extends CloneableDataObject
  {

    private String name;
    private byte[] data;
    private String mimeType = null;
    private String contentId = null;

    public MailAttachment(String thisName, byte[] thisData)
    {
      this.name = thisName;
      this.data = thisData;
      this.mimeType = null;
      this.contentId = null;
    }


    public MailAttachment(String thisName, byte[] thisData,
                          String thisMimeType)
    {
      this.name = thisName;
      this.data = thisData;
      this.mimeType = thisMimeType;
      this.contentId = null;
    }


    public MailAttachment(String thisName, byte[] thisData,
                          String  thisMimeType, String  thisContentId)
    {
      this.name = thisName;
      this.data = thisData;
      this.mimeType = thisMimeType;
      this.contentId = thisContentId;
    }


    public String getName()
    {
      return this.name;
    }


    public byte[] getData()
    {
      return this.data;
    }


    public String getMimeType()
    {
      return this.mimeType;
    }


    public String getContentId()
    {
      return this.contentId;
    }


    public boolean equals(Object  that)
    {

      // contentId is not compared, so two attachments that differ only in content ID are equal.
      // Data is compared by content, not by array reference.
      return this == that
        || (that instanceof MailAttachment
          && Utils.equalsNullSafe(this.name, ((MailAttachment)that).name)
          && Utils.equalsNullSafe(this.mimeType, ((MailAttachment)that).mimeType)
          && Arrays.equals(this.data, ((MailAttachment)that).data));
    }

    public MailAttachment clone()
    {
      MailAttachment  parentClone = (MailAttachment)super.clone();

      // super.clone is a shallow copy, so the byte array is copied here to keep the two
      // attachments from sharing data. Strings need no copy since they are immutable.
      parentClone.data = (this.data != null
                              ? ((byte[])this.data.clone())
                              : null);
      return parentClone;
    }
  } // End class MailAttachment


  /*------------------ Inner Nonstatic Protected Data -------------*/

  protected String        subject;
  protected List<String>  from;
  protected List<String>  to;
  protected List<String>  cc;
  protected List<String>  bcc;
  protected String        body;
  protected String        contentType;
  protected ArrayList<MailAttachment>
                          attachments;
  protected Date          sentDate = null;
  protected Date          receivedDate = null;
  protected String        lastMessage;
  protected String        fromAddress;
  protected String        fromName;
  protected String        signature;
  protected List<String>  toAddresses;


  /*-------------------- Protected Constructors -------------------*/

  protected MailEvent()
  {

    super();
  }


  protected MailEvent(String eventID) throws SDOFormatException
  {

    super(eventID);
  }


  /*---------------------------- Modifier -------------------------*/

  /**
   * Set the SMTP mail message body in text format.
   */
  public void         setBody(String body)
                          throws SecurityViolationException
  {

    // State is checked before access, so each setter fails on a state check first and only then on
    // write permission.
    assertState();
    assertWriteAccess();

    this.body = body;
  }


  /**
   * Get the SMTP mail message body in text format.
   */
  public String        getBody()
                          throws SecurityViolationException
  {

    assertReadAccess();

    return this.body;
  }


  /**
   * Set the SMTP mail content type.  The content type allows
   * multipart messages and also allows the issuer to ensure the
   * receiver knows how to interpret the message's attachments.  For
   * straight SMTP mail messages, the content type is usually
   * <code>multipart/mixed</code>.
   */
  public void          setContentType(String contentType)
                          throws SecurityViolationException
  {

    assertState();
    assertWriteAccess();

    this.contentType = contentType;
  }


  /**
   * Get the SMTP mail content type.
   */
  public String        getContentType()
                          throws SecurityViolationException
  {

    assertReadAccess();

    return this.contentType;
  }


  /**
   * Set the SMTP mail subject line (an un-rendered MIME string).
   */
  public void         setSubject(String  subject)
                        throws SecurityViolationException
  {

    assertState();
    assertWriteAccess();

    this.subject = subject;
  }


  /**
   * Get the SMTP mail subject line (an un-rendered MIME string).
   */
  public String        getSubject()
                          throws SecurityViolationException
  {

    assertReadAccess();

    return this.subject;
  }


  /**
   * Set the SMTP mail sender's address (Grammar) list.  If the message
   * is from a single author, then the list should contain one Grammar.
   * If multiple authors, this list should contain at least one, as
   * per RFC-822, with the "sender" field set.
   */
  public void           setFrom(List<String>  from)
                                throws SecurityViolationException
  {

    assertState();
    assertWriteAccess();

    // The list is copied so later changes to the caller's list do not reach this event; null is
    // kept as null.
    this.from = (from != null ? new ArrayList<String>(from)
                              : from);
  }


  /**
   * Get the SMTP mail sender's address (Grammar) list.  If the message
   * is from a single author, then the list should contain one Grammar.
   * If multiple authors, this list should contain at least one, as
   * per RFC-822, with the "sender" field set.
   */
  public List<String>       getFrom()
                                throws SecurityViolationException
  {

    assertReadAccess();

    // A copy is returned so callers cannot change the stored list; null stays null rather than
    // becoming an empty list.
    return (this.from != null
              ? new ArrayList<String>(this.from)
              : null);
  }


  /**
   * Set the mail message sender's address.
   */
  public void         setFromAddress(String  from)
                          throws SecurityViolationException
  {

    assertState();
    assertWriteAccess();

    this.fromAddress = from;
  }

  /**
   * Set the mail message sender's name.
   */
  public void setFromName(String fromName) throws SecurityViolationException
  {
    assertState();
    assertWriteAccess();

    this.fromName = fromName;
  }
  /**
   * Get the mail message sender's name.
   */
  public String getFromName() throws SecurityViolationException
  {
    assertReadAccess();
    return this.fromName;
  }

  /**
   * Set the signature for the message.
   */
  public void setSignature(String signature) throws SecurityViolationException
  {
    assertState();
    assertWriteAccess();
    this.signature = signature;
  }

  /**
   * Get the signature of the sender.
   */
  public String getSignature() throws SecurityViolationException
  {
    assertReadAccess();
    return this.signature;
  }

  /**
   * Get the mail message sender's address.
   */
  public String         getFromAddress()
                          throws SecurityViolationException
  {

    assertReadAccess();

    return this.fromAddress;
  }


  /**
   * Set the SMTP mail recipients list.
   */
  public void         setTo(List<String>  recipients)
                          throws SecurityViolationException
  {

    assertState();
    assertWriteAccess();

    this.to = (recipients != null ? new ArrayList<String>(recipients)
                                  : recipients);
  }


  /**
   * Get the SMTP mail recipients list
   */
  public List<String>    getTo()
                          throws SecurityViolationException
  {

    assertReadAccess();

    return (this.to != null ? new ArrayList<String>(this.to) : null);
  }

  /**
   * Set the SMTP mail recipients addresses list.
   */
  public void setToAddresses(List<String> recipientsList)
                          throws SecurityViolationException
  {

    assertState();
    assertWriteAccess();

    this.toAddresses = (recipientsList != null ? new ArrayList<String>(recipientsList)
                                : recipientsList);
  }


  /**
   * Get the SMTP mail recipients addresses list.
   */
  public List<String> getToAddresses()
                          throws SecurityViolationException
  {
    assertReadAccess();
    return (this.toAddresses != null ? new ArrayList<String>(this.toAddresses) : null);
  }

  /**
   * Set the Grammar list of "cc"s for the SMTP mail.  Note that this
   * is separate from the <code>to</code> list.
   */
  public void         setCc(List<String>  ccArg)
                          throws SecurityViolationException
  {

    assertState();
    assertWriteAccess();

    this.cc = (ccArg != null ? new ArrayList<String>(ccArg)
                             : null);
  }


  /**
   * Get the Grammar list of "cc"s for the SMTP mail.  Note that this
   * is separate from the <code>to</code> list.
   */
  public List<String>    getCc()
                          throws SecurityViolationException
  {

    assertReadAccess();

    return (this.cc != null ? new ArrayList<String>(this.cc) : null);
  }


  /**
   * Set the Grammar list of "bcc"s for the SMTP mail.  Keep in mind that
   * an SMTP server may or may not choose to actually enforce the "bcc".
   */
  public void         setBcc(List<String>  bccArg)
                          throws SecurityViolationException
  {

    assertState();
    assertWriteAccess();

    this.bcc = (bccArg != null ? new ArrayList<String>(bccArg)
                               : null);
  }


  /**
   * Get the Grammar list of "bcc"s for the SMTP mail.  Keep in
   * mind that an SMTP server may or may not choose to actually enforce
   * the "bcc".
   */
  public List<String>   getBcc()
                          throws SecurityViolationException
  {

    assertReadAccess();

    return ((this.bcc != null) ? new ArrayList<String>(this.bcc) : null);
  }


  /**
   * Set the date that this e-mail was sent.
   */
  public void        setSentDate(Date sentDate)
                          throws SecurityViolationException
  {

    assertState();
    assertWriteAccess();

    this.sentDate = sentDate;
  }


  /**
   * Get the date that this e-mail was sent.
   */
  public Date       getSentDate()
                          throws SecurityViolationException
  {

    assertReadAccess();

    return this.sentDate;
  }


  /**
   * Set the date that this e-mail was received.
   */
  public void        setReceivedDate(Date receivedDate)
                          throws SecurityViolationException
  {

    assertState();
    assertWriteAccess();

    this.receivedDate = receivedDate;
  }


  /**
   * Get the date that this e-mail was received.
   */
  public Date       getReceivedDate()
                          throws SecurityViolationException
  {

    assertReadAccess();

    return this.receivedDate;
  }

  /**
   * Get the last message.
   */
  public String getLastMessage() {
    // Unlike the other accessors, this has no read-access check.
    return lastMessage;
  }

  /**
   * Set the last message.
   */
  public void setLastMessage(String lastMessage) {
    // Unlike the other setters, this has no state or write-access check.
    this.lastMessage = lastMessage;
  }

  /**
   * Convenience method to add a new attachment.
   */
  public void         addAttachment(String          name,
                                    byte[]          data)
                  throws SecurityViolationException
  {
    addAttachment(name, data, null);
  }


  /**
   * Convenience method to add a new attachment with a MIME type.
   */
  public void         addAttachment(String          name,
                                    byte[]          data,
                                    String          mimeType)
                  throws SecurityViolationException
  {
    addAttachment(name, data, mimeType, null);
  }


  /**
   * Add the next attachment to this mail message.
   */
  public void         addAttachment(String  name,
                                    byte[]  data,
                                    String  mimeType,
                                    String  contentId)
                  throws SecurityViolationException
  {
    addAttachment(new MailAttachment(name, data, mimeType, contentId));
  }


  /**
   * Add the next attachment to this mail message.
   */
  public synchronized void
              addAttachment(MailAttachment  attachment)
                  throws SecurityViolationException
  {

    assertState();
    assertWriteAccess();

    // The first attachment creates the list and needs no copy. Later adds call cloneDataSafe first
    // so that a list already handed out by a reader is not changed under it.
    if (this.attachments == null)
    {
      this.attachments = new ArrayList<MailAttachment>();
    }
    else
    {
      cloneDataSafe();
    }

    this.attachments.add(attachment);
  }


  /**
   * Convenience method to attach an external file.  The file is
   * read and added as a <code>MailAttachment</code> named after the
   * file.
   */
  public void         attachFile(String  filePath,
                                 String  mimeType,
                                 String  contentId)
                  throws  SecurityViolationException,
                          IOException // File I/O error
  {

    File  attachedFile = new File(filePath);

    // Checked up front so the error names the path. A file that is removed after this check still
    // fails later when it is opened.
    if (!attachedFile.exists())
    {
      throw new IOException("File '" + filePath
                            + "' does not exist.");
    }

    // The buffer is sized from the file length cast to int; a file of 2 GB or more overflows the
    // cast.
    byte[] fileData = new byte[(int)(attachedFile.length())];

    try (FileInputStream fileIn = new FileInputStream(attachedFile))
    {
      // A single read is not guaranteed to fill the buffer; any bytes left unread stay zero.
      fileIn.read(fileData);
    }

    addAttachment(attachedFile.getName(), fileData,
                    mimeType, contentId);
  }


  /**
   * Get the number of attachments.  If this is zero then no attachments
   * exist.
   */
  public int          getAttachmentsCount()
                          throws SecurityViolationException
  {

    assertReadAccess();

    // Zero both when no attachment was ever added and when the list is empty.
    return ((this.attachments != null) ? this.attachments.size() : 0);
  }


  /**
   * Get the attachment at the specified index.  If there aren't
   * enough attachments or the index is outside the range of contents,
   * then <code>null</code> is returned.
   */
  public MailAttachment
              getAttachment(int  index)
                  throws SecurityViolationException
  {

    assertReadAccess();

    if (this.attachments == null) return null;

    // Out-of-range indexes return null instead of throwing, and the getAttachment convenience
    // methods rely on this.
    if (index < 0 || index >= this.attachments.size()) return null;

    // Attachments are cloned before returning one, so the caller's object is detached from the
    // list this event keeps.
    cloneReturnDataSafe();

    return this.attachments.get(index);
  }


  /**
   * Convenience method to get an attachment name
   */
  public String       getAttachmentName(int  index)
                        throws SecurityViolationException
  {

    MailAttachment  attachment = getAttachment(index);

    return (attachment != null ? attachment.getName() : null);
  }


  /**
   * Convenience method to get an attachment's data
   */
  public byte[]       getAttachmentData(int  index)
                        throws SecurityViolationException
  {

    MailAttachment  attachment = getAttachment(index);

    return (attachment != null ? attachment.getData() : null);
  }


  /**
   * Convenience method to get an attachment MIME type.
   */
  public String       getAttachmentMimeType(int  index)
                        throws SecurityViolationException
  {

    MailAttachment  attachment = getAttachment(index);

    return (attachment != null ? attachment.getMimeType() : null);
  }


  /**
   * Get the attachment content ID.  Content IDs can be useful as unique
   * identifiers to associate with a corresponding attachment reference
   * contained in the mail body.
   */
  public String       getAttachmentContentId(int  index)
                        throws SecurityViolationException
  {

    MailAttachment  attachment = getAttachment(index);

    return (attachment != null ? attachment.getContentId() : null);
  }


  /*------------------------ Protected Services -----------------------*/

  /**
   * Clone any return data that needs to be cloned for
   * thread safety
   */
  protected void doCloneReturnData()
  {

    // Replaces the list with a new list of cloned attachments. Each clone has its own copy of the
    // data array, so changes made through an earlier returned attachment do not reach this event.
    if (this.attachments != null)
    {
      ArrayList<MailAttachment>
          attachmentsClone = new ArrayList<MailAttachment>(this.attachments.size());

      for (MailAttachment attachment : this.attachments)
      {
        attachmentsClone.add(attachment.clone());
      }

      this.attachments = attachmentsClone;
    }
  }

  /**
   * The body text is the acknowledgement payload, and the read-access check in getBody applies to
   * it.
   */
  protected Object getAcknowledgementData()
                throws SecurityViolationException, SDOException
  {
    return getBody();
  }

  /**
   * Get the class of the SDO's property for processing,
   * searching, and filtering of SDO Stream datagrams.
   */
  protected Class getPropertyClass(String  sdrPath)
                throws SDOPropertyException
  {

    // Only "//body", "//subject" and paths beginning "//to[", "//cc[" or "//from" resolve, and all
    // resolve to String; "//bcc[...]" and attachment paths throw. The "//from" prefix also matches
    // "//from[2]" as well as the plain "//from".
    if (sdrPath.equals("//body")
        || sdrPath.equals("//subject")
        || sdrPath.startsWith("//to[")
        || sdrPath.startsWith("//cc[")
        || sdrPath.startsWith("//from"))
    {
      return String.class;
    }

    throw new SDOPropertyException(getInvalidSDRPathMessage(sdrPath));
  }


  /**
   * Group 1 captures only the digits inside the brackets. The non-capturing outer group does not
   * change the group numbering.
   */
  private static final Pattern FROM_PATTERN =
      Pattern.compile("(?://from\\[(\\d+)\\])");

  private static final Pattern TO_PATTERN =
      Pattern.compile("(?://to\\[(\\d+)\\])");

  private static final Pattern CC_PATTERN =
      Pattern.compile("(?://cc\\[(\\d+)\\])");

  /**
   * Annotate all annotations.
   */
  protected void doAnnotate() throws SDOException
  {
    HashMap<String, EventAnnotation>
        annotations = getAnnotations();

    if (annotations == null) return;

    // Each annotation is matched against the path shapes in turn. Plain "//from" reads
    // fromAddress, while "//from[n]" reads entry n of the from list, so the two forms can yield
    // different values.
    for (EventAnnotation annotation : annotations.values()) {
      if (annotation.getSDRPath().equals("//body")) {
        setAnnotatedProperty(annotation.getPropertyName(), this.body);
      }
      else if (annotation.getSDRPath().equals("//subject")) {
        setAnnotatedProperty(annotation.getPropertyName(), this.subject);
      }
      else if (annotation.getSDRPath().equals("//from")) {
        setAnnotatedProperty(annotation.getPropertyName(), this.fromAddress);
      }
      else {
        // A list that is null skips its pattern entirely, so an indexed annotation on an unset
        // list sets no property. An index past the end of a set list throws
        // IndexOutOfBoundsException from get rather than being skipped.
        if (this.from != null) {
          Matcher fromMatcher = FROM_PATTERN.matcher(annotation.getSDRPath());
          // find, not matches, so the pattern may sit anywhere in the path; "//xfrom[0]" would
          // still match "//from[0]" inside it.
          if (fromMatcher.find()) {
            // The index is zero-based as written in the path: "//to[1]" reads the second
            // recipient. Digits too large for an int make valueOf throw NumberFormatException.
            Integer fromIndex = Integer.valueOf(fromMatcher.group(1));
            setAnnotatedProperty(annotation.getPropertyName(), this.from.get(
                fromIndex));
          }
        }

        if (this.to != null) {
          Matcher toMatcher = TO_PATTERN.matcher(annotation.getSDRPath());
          if (toMatcher.find()) {
            Integer toIndex = Integer.valueOf(toMatcher.group(1));
            setAnnotatedProperty(annotation.getPropertyName(), this.to.get(
                toIndex));
          }
        }

        if (this.cc != null) {
          Matcher ccMatcher = CC_PATTERN.matcher(annotation.getSDRPath());
          if (ccMatcher.find()) {
            Integer ccIndex = Integer.valueOf(ccMatcher.group(1));
            setAnnotatedProperty(annotation.getPropertyName(), this.cc.get(
                ccIndex));
          }
        }
      }
    }
  }

  public boolean equals(Object that)
  {

    // Only subject, to, cc, body, contentType and attachments are compared along with the
    // superclass state. from, bcc, the dates, fromAddress, fromName, signature, toAddresses and
    // lastMessage do not affect equality.
    return this == that
      || (that instanceof MailEvent
          && super.equals(that)
          && Utils.equalsNullSafe(this.subject, ((MailEvent)that).subject)
          && Utils.equalsNullSafe(this.to, ((MailEvent)that).to)
          && Utils.equalsNullSafe(this.cc, ((MailEvent)that).cc)
          && Utils.equalsNullSafe(this.body, ((MailEvent)that).body)
          && Utils.equalsNullSafe(this.contentType, ((MailEvent)that).contentType)
          && equalsAttachments(((MailEvent)that).attachments));
  }


  protected boolean equalsAttachments(ArrayList<MailAttachment>  that)
  {

    // Covers the case where both lists are null, and also the case where both are the same list.
    if (this.attachments == that) return true;

    if (this.attachments == null || that == null
          || this.attachments.size() != that.size())
    {
      return false;
    }

    boolean equals = true;

    // Attachments are compared in order, so the same attachments in a different order are not
    // equal.
    for (int i = 0; i < this.attachments.size(); ++i)
    {
      equals = Utils.equalsNullSafe(this.attachments.get(i),
                                    that.get(i));
      if (equals == false) break;
    }

    return equals;
  }

} // End class MailEvent
