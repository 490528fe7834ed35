package com.alvitra.sef.trace;

import com.alvitra.sdo.CloneableDataObject;

/**
 * One record of a node log as rebuilt by LogSplitter: the header fields of its first line and the
 * message, which collects the continuation lines until the record is resolved.
 */
public class TraceRecord extends CloneableDataObject {

  private long timestamp;
  private String level;
  // Set for trace lines ("[TRACE]"), which name the class that wrote them
  private String className;
  // Set for component lines, which name the component and optionally an entity
  private String component;
  private String entity;
  private String message;

  // Collects the message while the record is still open; not sent with the record
  private transient StringBuilder messageBuilder;

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public String getLevel() {
    return level;
  }

  public void setLevel(String level) {
    this.level = level;
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public String getComponent() {
    return component;
  }

  public void setComponent(String component) {
    this.component = component;
  }

  public String getEntity() {
    return entity;
  }

  public void setEntity(String entity) {
    this.entity = entity;
  }

  /**
   * Returns the message as it was when the record was resolved.
   */
  public String getMessage() {
    return message;
  }

  /**
   * Returns the builder that continuation lines are appended to; it starts with the resolved
   * message, if any.
   */
  public StringBuilder getMessageBuilder() {
    if (messageBuilder == null) {
      messageBuilder = new StringBuilder(message != null ? message : "");
    }
    return messageBuilder;
  }

  /**
   * True for a trace line, which has a class name instead of a component.
   */
  public boolean isTrace() {
    return className != null;
  }

  /**
   * Completes the record: the collected text becomes the message.
   *
   * @return this record
   */
  public TraceRecord resolve() {
    if (messageBuilder != null) {
      message = messageBuilder.toString();
      messageBuilder = null;
    }
    return this;
  }
}
