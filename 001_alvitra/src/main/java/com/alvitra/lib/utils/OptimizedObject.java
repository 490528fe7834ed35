package com.alvitra.lib.utils;

import com.alvitra.sdo.CloneableDataObject;

/**
 * Abstract class that provides a structure for Data Objects
 * that cache their string and binary representations.
 */
public abstract class OptimizedObject extends CloneableDataObject {

  /**
   * Cached forms are transient and rebuilt on demand after deserialization.
   */
  protected transient String stringForm = null;
  protected transient byte[] binaryForm = null;  
  
  /**
   * Returns a string representation of this Data Object.
   * */
  public String toString() {    
    if (this.stringForm == null) {      
      this.stringForm = toStringForm();
    }    
    return this.stringForm;
  }
  
  /**
   * Returns a byte array representation of this Data Object.
   * */
  public byte[] toBinary() {
    if (this.binaryForm == null) {
      this.binaryForm = toBinaryForm();
    }
    // A copy is returned so callers cannot change the cached bytes.
    return (byte[])this.binaryForm.clone();
  }  
  
  protected abstract String toStringForm();
  
  protected abstract byte[] toBinaryForm();
  
  /**
   * Subclasses call this after a change of state so the cached forms are rebuilt.
   */
  protected void reset() {
    this.stringForm = null;
    this.binaryForm = null;
  }
  
  public OptimizedObject clone() {
    OptimizedObject obj = (OptimizedObject)super.clone();
    // The string cache is shared, since strings are immutable; the byte cache is copied.
    obj.binaryForm = (this.binaryForm != null) ? (byte[])this.binaryForm.clone() : null;
    return obj;
  }
}
