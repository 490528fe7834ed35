package com.alvitra.omf.java;

import com.alvitra.sdo.IAbstractDataObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The class implements some common code for the generated classes that 
 * have a serial support.
 */
public abstract class AbstractSerialSupport extends IAbstractDataObject implements SerialSupport
{
	protected Class  objectClass;
	protected ClassLoader classLoader;

	public AbstractSerialSupport()
	{
		setSerialVersionUID(-1L);
	}

	@Override
	public void setSerialVersionUID(long serialVersionUID)
	{
		super.setSerialVersionUID(serialVersionUID);
	}

	/*
	 * (non-Javadoc)
	 * @see com.alvitra.omf.java.SerialSupport#instantiate(java.io.DataInputStream, com.alvitra.omf.java.JSerializer)
	 */
	@Override
	public Object instantiate(DataInputStream input, JSerializer serializer) throws JSerializerException
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.alvitra.omf.java.SerialSupport#instantiate(java.io.DataInputStream, com.alvitra.omf.java.JSerializer, java.lang.Object)
	 */
	@Override
	public Object instantiate(DataInputStream input, JSerializer serializer, Object outer)
		throws JSerializerException
	{
		return instantiate(input, serializer);
	}

	//************************************************************************
	/** 
     * Serialize an object to an output stream via the supplied serializer.
     * 
     * @param serializer the serializer used to write the object.
     * @param object the object to serialize.
     * @param buffer the serialization stream where the object gets serialized.
     * 
     * @throws JSerializerException  if a serialization error occurs
     */
	protected void serialize(JSerializer serializer, Object object, DataOutputStream buffer) throws JSerializerException
	{
		serializer.doSerialize(object, buffer);
	}

	//************************************************************************
	/** 
     * Serialize the part of the object that belongs to the named parent class.
     * 
     * @throws JSerializerException  if serialization exception occurs 
     *
     * @see SerialSupport
     */
	protected void serializeParent(JSerializer serializer, Object object, DataOutputStream buffer, String parentClassName)
		throws JSerializerException
	{
		serializer.serializeParent(object, buffer, parentClassName);
	}

	/******************************************************************
	 * Deserialize an object from the stream via the supplied serializer.
	 * 
	 * @param buffer the input data stream to deserialize.
     * @throws JSerializerException if the an error occurs while deserializing.
	 */
	protected Object deserialize(JSerializer serializer, DataInputStream buffer) throws JSerializerException
	{
		return serializer.doDeserialize(buffer, null); 
	}

	/** 
	 * Deserialize an object from the stream, passing the enclosing instance.
	 * 
	 * @throws JSerializerException if the an error occurs while deserializing.
	 */
	protected Object deserialize(JSerializer serializer, DataInputStream buffer, Object outer) throws JSerializerException
	{
		return serializer.doDeserialize(buffer, outer); 
	}

	/** 
	 * Deserialize the part of the object that belongs to the named parent class.
	 * 
	 * @throws JSerializerException if the an error occurs while deserializing.
	 */
	protected void deserializeParent(JSerializer serializer, Object object, DataInputStream buffer, String parentClassName) throws JSerializerException
	{
		serializer.deserializeParent(object, buffer, parentClassName);
	}
}
