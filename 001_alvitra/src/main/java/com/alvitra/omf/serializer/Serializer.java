package com.alvitra.omf.serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Writes objects to data streams and reads them back, naming each by semantic type name or finding
 * it from the object's class.
 */
public interface Serializer {

	/**
	 * Name under which a factory registers and looks up this serializer.
	 */
	public String getName();

	/**
	 * Serialize the specified object to the specified data output stream.
	 * 
	 * @param object
	 *            the object
	 * @param dataOutputStream
	 *            the data output stream
	 */
	public void serialize(Object object, DataOutputStream dataOutputStream) throws SerializerException;

	/**
	 * Serialize the specified object to the specified data output stream.
	 * 
	 * @param typeName
	 *            the semantic type name
	 * @param object
	 *            the object
	 * @param dataOutputStream
	 *            the data output stream
	 */
	public void serialize(String typeName, Object object, DataOutputStream dataOutputStream) throws SerializerException;

	/**
	 * Deserialize the specified byte array to an object.
	 * 
	 * @param typeName
	 *            the semantic type name
	 * @param data
	 *            the data
	 * @return the object
	 */
	public Object deserialize(String typeName, byte[] data) throws SerializerException;

	/**
	 * Deserialize the specified data input stream to an object.
	 * 
	 * @param typeName
	 *            the semantic type name
	 * @param dataInputStream
	 *            the data input stream
	 * @return the object
	 */
	public Object deserialize(String typeName, DataInputStream dataInputStream) throws SerializerException;

	/**
	 * Deserialize the specified byte array to an object.
	 * 
	 * @param data
	 *            the data
	 * @return the object
	 */
	public Object deserialize(byte[] data) throws SerializerException;

	/**
	 * Deserialize the specified data input stream to an object.
	 * 
	 * @param dataInputStream
	 *            the data input stream
	 * @return the object
	 */
	public Object deserialize(DataInputStream dataInputStream) throws SerializerException;

	/**
	 * Destroy this serializer.
	 */
	public void destroy();

	/**
	 * Set the class loader.
	 * 
	 * @param loader
	 *            the class loader
	 */
	public void setClassLoader(ClassLoader loader);

	/**
	 * Get the class loader.
	 * 
	 * @return the class loader.
	 */
	public ClassLoader getClassLoader();

}
