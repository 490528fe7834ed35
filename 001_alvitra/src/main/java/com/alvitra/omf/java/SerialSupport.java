package com.alvitra.omf.java;

import com.alvitra.sdo.StructuredDataObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * This extends the SDO interface to add support for serialization.
 */
public interface SerialSupport extends StructuredDataObject
{
	public void serialize(Object object, DataOutputStream output, JSerializer serializer) 
	throws JSerializerException;


	/******************************************************************
	 * Deserializes the content of a stream and uses it to populate
	 * the given object.
	 * 
	 * @param input the input data stream to deserialize.
     * @throws JSerializerException if the an error occurs while deserializing.
	 */
	public void deserialize(Object object, DataInputStream input, JSerializer serializer) 
	throws JSerializerException;


	/**
	 * Creates an instance of this object without initializing any of its fields from the stream.
	 * This method is used to generate an object before calling deserialize method.
	 */
	public Object instantiate(DataInputStream input, JSerializer serializer) throws JSerializerException;


	/**
	 * Creates an instance of this object without initializing any of its fields from the stream,
	 * given the enclosing instance.
	 * This method is used to generate an object before calling deserialize method.
	 */
	public Object instantiate(DataInputStream input, JSerializer serializer, Object outer) throws JSerializerException;

	/**
	 * Sets version id for this object. This id stands for a serial version of the class
	 * of which this object is an instance.
	 */
	public void setSerialVersionUID(long versionUID);
}
