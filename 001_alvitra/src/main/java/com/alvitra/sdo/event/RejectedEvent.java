/*
 * Defines a built-in event type with three named properties (a rejection code, message and type)
 * alongside an object payload of any class. The constructor fills the properties with defaults and
 * fixes the event ID. Each getter and setter rethrows SDOException as an unchecked exception.
 */
package com.alvitra.sdo.event;

import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDORuntimeException;

/**
 * Built-in event type for rejecting DataObjects
 */
public final class RejectedEvent extends ObjectEvent {

  public static final String EVENT_ID = "event.rejected.DataObject";

  public static final String REJECTED_CODE_PROPERTY = "rejectedCode";
  public static final String REJECTED_MESSAGE_PROPERTY = "rejectedMessage";
  public static final String REJECTED_TYPE_PROPERTY = "rejectedType";
  
  protected RejectedEvent() {
    // Initialize properties
    initProperties();
    // Set the event ID
    eventId = EVENT_ID;
  }
  
  protected void initProperties() {
    try {
      // Defaults are code -1 and empty strings, so the getters return these until a setter runs.
      setEventIntProperty(REJECTED_CODE_PROPERTY, -1);
      setEventStringProperty(REJECTED_MESSAGE_PROPERTY, "");
      setEventStringProperty(REJECTED_TYPE_PROPERTY, "");
    } catch (Exception e) {
      // The constructor calling this declares no checked exceptions, so any failure here must
      // surface unchecked.
      throw new SDORuntimeException("Adding properties failed.", e);
    }
  }

  public int getRejectedCode() {
    try {
      return getEventIntProperty(REJECTED_CODE_PROPERTY);
    } catch (SDOException e) {
      // Wrapping keeps this accessor free of a throws clause; every accessor below follows the
      // same pattern.
      throw new RuntimeException(e);
    } 
  }
  
  public void setRejectedCode(int code) {
    try {
      setEventIntProperty(REJECTED_CODE_PROPERTY, code);
    } catch (SDOException e) {
      throw new RuntimeException(e);
    } 
  }

  public String getRejectedMessage() {
    try {
      return getEventStringProperty(REJECTED_MESSAGE_PROPERTY);
    } catch (SDOException e) {
      throw new RuntimeException(e);
    } 
  }
  
  public void setRejectedMessage(String message) {
    try {
      setEventStringProperty(REJECTED_MESSAGE_PROPERTY, message);
    } catch (SDOException e) {
      throw new RuntimeException(e);
    } 
  }

  public String getRejectedType() {
    try {
      return getEventStringProperty(REJECTED_TYPE_PROPERTY);
    } catch (SDOException e) {
      throw new RuntimeException(e);
    } 
  }
  
  public void setRejectedType(String type) {
    try {
      setEventStringProperty(REJECTED_TYPE_PROPERTY, type);
    } catch (SDOException e) {
      throw new RuntimeException(e);
    } 
  }

}
