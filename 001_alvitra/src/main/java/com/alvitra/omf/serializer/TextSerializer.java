/*
 * Declares text serialization: a value is written to a String or a Writer and read back from a
 * String or a Reader, each form with or without a type name, and deserialize(Class, String)
 * returns the result already typed as T.
 */
package com.alvitra.omf.serializer;

import java.io.Reader;
import java.io.Writer;

/**
 * The Text Serializer API. All of the concrete text based serailizer classes must inherit from this.
 */
public interface TextSerializer extends Serializer
{
  public String serialize (Object value) throws SerializerException;


  public void serialize (Object value, Writer writer) throws SerializerException;


  /**
   * The type is named by a String here; only the generic deserialize takes a Class.
   */
  public String serialize (String type, Object value) throws SerializerException;


  public void serialize (String type, Object value, Writer writer) throws SerializerException;


  public Object deserialize (String type, String text) throws SerializerException;


  public Object deserialize (String type, Reader reader) throws SerializerException;


  public Object deserialize (String text) throws SerializerException;


  public Object deserialize (Reader reader) throws SerializerException;


  /**
   * Convenience method.
   */
  public <T> T deserialize (Class<T> clazz, String text) throws SerializerException;
}
