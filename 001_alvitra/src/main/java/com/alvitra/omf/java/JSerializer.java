package com.alvitra.omf.java;

import com.alvitra.lib.utils.Pair;
import com.alvitra.omf.ObjectConverter;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.repository.types.AbstractSemanticFactory;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sef.dispatcher.AbstractJSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An implementation of the serialize engine interface, which performs Java object serialization. 
 * This interface is used to serialize objects to a packed data buffer, and to deserialize
 * the buffer back into the objects. 
 */
public class JSerializer extends AbstractJSerializer
{
	private JSerializerFactory factory;
	
	//  The name of the serializer.
	private String serializerName = "jser";

	/************************************************************************
	 * Constructor.
     */
	JSerializer(JSerializerFactory factory, ObjectMediationAliasManager aliasManager)
	{
		super(aliasManager);
		this.factory = factory;  
	}

	/**
	 * Serializes the object to a byte array.
	 */
	public byte[] serialize(Object object) throws JSerializerException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		serialize(object, new DataOutputStream(buffer));
		return buffer.toByteArray();
	}

	/*
	 * (non-Javadoc)
	 * @see com.alvitra.omf.serializer.SerializerInterface#serialize(java.lang.Object)
	 */
	@Override
	public void serialize(Object object, DataOutputStream buffer) throws JSerializerException
	{
		doSerialize(object, buffer);
	}

	/** 
	 * Serializes the object to a byte array after checking it against the semantic type.
	 */
	public byte[] serialize(String semanticType, Object object) throws SerializerException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		serialize(semanticType, object, new DataOutputStream(buffer));
		return buffer.toByteArray();
	}

	/** 
	 * @see com.alvitra.omf.serializer.SerializerInterface#serialize(java.lang.Object)
	 */
	@Override
	public void serialize(String semanticType, Object object, DataOutputStream buffer) throws SerializerException
	{
		checkSemanticTypeMatch(getSemanticType(semanticType), object, "serializing");
		serialize(object, buffer);
	}

	/******************************************************************
	 * An internal method to serialize the object to an output stream, which
	 * is supplied by the caller.
	 * 
	 * @param object the object to serialize; null is written as a null block
	 * @param buffer the stream to write to
     * @throws JSerializerException is thrown if an error occurs
     */
	void doSerialize(Object object, DataOutputStream buffer) throws JSerializerException
	{
		try
		{
			if (object == null)
			{
				buffer.writeByte(SerializationConstants.NULL_BLOCK);
			}
			else
			{
				SerialSupport serialSupport;
				Class objectClass = object.getClass();

				if (objectClass.equals(byte[].class))
				{
					buffer.writeByte(SerializationConstants.SERIAL_ID_BLOCK);
					buffer.writeShort(0);
					serialSupport = factory.byteArraySupport;
				}
				else
				{
					SemanticType semanticType = lookupSemanticClassFull(objectClass);

					if (semanticType == null)
					{
						buffer.writeByte(SerializationConstants.OBJECT_BLOCK);
						Utils.serialize(objectClass.getName(), buffer);
						serialSupport = factory.getSerialSupport(objectClass, -1L, classLoader);
					}
					else if (semanticType.isSystem())
					{
						buffer.writeByte(SerializationConstants.SERIAL_ID_BLOCK);
						buffer.writeShort(AbstractSemanticFactory.getSerialId(semanticType));
						serialSupport = factory.getSerialSupport(objectClass, semanticType, classLoader);
					}
					else
					{
						buffer.writeByte(SerializationConstants.ALIAS_BLOCK);
						Utils.serialize(semanticType.getTypeName(), buffer);
						serialSupport = factory.getSerialSupport(objectClass, semanticType.getSerialVersionUID(), classLoader);
					}
				}

				if (serialSupport.getSerialVersionUID() != -1)
					buffer.writeLong(serialSupport.getSerialVersionUID());

				//  Serialize the object.
				serialSupport.serialize(object, buffer, this);
			}
		}
		catch (Throwable t)
		{
			if (t instanceof JSerializerException)
				throw (JSerializerException)t;
			throw new JSerializerException(3014, t);
		}
	}

	/******************************************************************
	 * serialize parent
	 */
	void serializeParent(final Object object, DataOutputStream buffer, final String parentClassName) throws JSerializerException
	{  
		try
		{
			final Class clazz = getParentClass(object, parentClassName);
			SemanticType semanticType = lookupSemanticClass(clazz);
			if (semanticType == null)
				throw new JSerializerException(3022, "Semantic type not found for class '" + clazz.getName() + "'.");
			SerialSupport serialSupport = factory.getSerialSupport(clazz, semanticType.getSerialVersionUID(), classLoader);
			buffer.writeLong(serialSupport.getSerialVersionUID());
			serialSupport.serialize(object, buffer, this);
		}
		catch (Exception ex)
		{
			if (ex instanceof JSerializerException)
				throw (JSerializerException)ex;
			throw new JSerializerException(3014, ex);
		}
	}

	/**
	 * Returns the super class of the specified object whose name ends with the specified class name.  
	 */
	private static Class getParentClass(final Object object, final String className) throws JSerializerException
	{
		Class<?> clazz = object.getClass().getSuperclass();
		while (clazz != null)
		{
			if (clazz.getName().endsWith(className))
				return clazz;
			clazz = clazz.getSuperclass();
		}
		throw new JSerializerException(3014, "Super class '" + className + "' not found for class '" + object.getClass().getName() + "'.");
	}

	/*
	 * (non-Javadoc)
	 * @see com.alvitra.omf.serializer.SerialSupport#deserialize(byte[])
	 */
	@Override
	public Object deserialize(byte[] buffer) throws JSerializerException
	{
		return deserialize(new DataInputStream(new ByteArrayInputStream(buffer)));
	}

	/*
	 * (non-Javadoc)
	 * @see com.alvitra.omf.serializer.SerialSupport#deserialize(byte[])
	 */
	@Override
	public Object deserialize(DataInputStream buffer) throws JSerializerException
	{
		return doDeserialize(buffer, null);
	}

	/** 
	 * @see com.alvitra.omf.serializer.SerialSupport#deserialize(byte[])
	 */
	@Override
	public Object deserialize(String semanticType, byte[] buffer) throws SerializerException
	{
		return deserialize(semanticType, new DataInputStream(new ByteArrayInputStream(buffer)));
	}

	/** 
	 * @see com.alvitra.omf.serializer.SerialSupport#deserialize(byte[])
	 */
	@Override
	public Object deserialize(String semanticType, DataInputStream buffer) throws SerializerException
	{
		SemanticType expectedSemanticType = getSemanticType(semanticType);
		Object object = deserialize(buffer);
		checkSemanticTypeMatch(expectedSemanticType, object, "deserialized");
		return object;
	}

	/******************************************************************
	 * Internal method to deserialize an object from the stream.
	 * 
	 * @param buffer the input data stream to deserialize.
	 * @param outer the enclosing instance passed to the serial support, or null.
     * @throws JSerializerException is thrown if an error occurs
	 */
	Object doDeserialize(DataInputStream buffer, Object outer) throws JSerializerException
	{
		try
		{
			//  Read the block type.
			final byte blockType = buffer.readByte();

			//  If a NULL block, return a null.
			if (blockType == SerializationConstants.NULL_BLOCK) return null;

			//  Stays true unless an alias block carries an outdated serial version.
			boolean isActualClass = true;
			SerialSupport serialSupport = null;

			if (blockType == SerializationConstants.SERIAL_ID_BLOCK)	//  Read system semantic type id as a short
			{
				final short id = buffer.readShort();

				if (id == 0)
					serialSupport = factory.byteArraySupport;
				else
				{
					final SemanticType semanticType = lookupSemanticType(id);
					if (semanticType == null)
						throw new JSerializerException(3022, "Semantic type not found for serial id '" + id + "'.");
					serialSupport = factory.getSerialSupport(semanticType, classLoader);
				}
			}
			else if (blockType == SerializationConstants.ALIAS_BLOCK)	//  Read the alias name to determine the block's class.
			{
 				final String semantictypeAlias = Utils.deserialize(buffer);
				SemanticType semanticType = lookupSemanticType(semantictypeAlias);
				if (semanticType == null)
					throw new JSerializerException(3022, "Semantic type not found for alias '" + semantictypeAlias + "'.");

				final long serialVersionUID = buffer.readLong();
				isActualClass = isActualClass(semanticType, serialVersionUID);
				serialSupport = factory.getSerialSupport(semanticType, isActualClass, serialVersionUID, classLoader);
				if (forAnalyze)
				{
					final AnalyzeVisitor visitor = analyzeVisitors.get(Thread.currentThread().getId());
					if (visitor != null)
						visitor.visit(semanticType, serialVersionUID);
				}
			}
			else if (blockType == SerializationConstants.OBJECT_BLOCK)	//  Read the block's class.
			{
				String className = Utils.deserialize(buffer);
				serialSupport = factory.getSerialSupport(className, classLoader);
			}
			final Object object = serialSupport.instantiate(buffer, this, outer);

			serialSupport.deserialize(object, buffer, this);

			return isActualClass ? object : ObjectConverter.convert(object, classLoader);
		}
		catch (Throwable t)
		{
			if (t instanceof JSerializerException)
				throw (JSerializerException)t;
			throw new JSerializerException(3015, t);
		}
	}

	/******************************************************************
	 * deserialize parent
	 */
	void deserializeParent(final Object object, DataInputStream buffer, final String parentClassName) throws JSerializerException
	{
		try
		{
			final SemanticType semanticType = lookupSemanticClass(parentClassName);
			if (semanticType == null)
				throw new JSerializerException(3022, "Semantic type not found for class '" + parentClassName + "'.");

			final long serialVersionUID = buffer.readLong();
			final SerialSupport serialSupport = factory.getSerialSupport(semanticType, isActualClass(semanticType, serialVersionUID), serialVersionUID, classLoader);
			serialSupport.deserialize(object, buffer, this);
		}
		catch (Exception ex)
		{
			if (ex instanceof JSerializerException)
				throw (JSerializerException)ex;
			throw new JSerializerException(3015, ex);
		}
	}

	/******************************************************************
	 * Hook for deserializing a "special" instance. The default
	 * implementation returns null.
	 */
	protected Object deserializeSpecial(DataInputStream buffer, List<SerialSupport> allSerialSupports) 
	{
		return null;
	}

	/**
	 * This is an internal method used to examine the semantic type to determine
	 * if it is an out of date version, based on the serial version id.
	 */
	static boolean isActualClass(final SemanticType semanticType, final long serialVersionUID)
	{
		return (semanticType == null ||
				serialVersionUID == -1 ||
				semanticType.getSerialVersionUID() == serialVersionUID);
	}

	//  Analysis settings.
	boolean forAnalyze = false;
	Map<Long, AnalyzeVisitor> analyzeVisitors = null;

	private interface AnalyzeVisitor
	{
		void visit(Object... objects);
	}

	/**
	 * This is an internal method to analyze the object buffer to retrieve semantic types.
	 */
	List<Pair<SemanticType, Long>> analyze(DataInputStream stream) throws JSerializerException
	{
		final List<Pair<SemanticType, Long>> result = new ArrayList<>();
		analyzeVisitors.put(Thread.currentThread().getId(), objects -> result.add(new Pair<>((SemanticType)objects[0], (Long)objects[1])));
		try
		{
			deserialize(stream);	
		}
		finally
		{
			analyzeVisitors.remove(Thread.currentThread().getId());
		}
		return result;	
	}

	protected void setName(String name)
	{
		serializerName = name;
	}
	
	/**
	 * Returns the name of the serializer.
	 */
	@Override
	public String getName()
	{
		return serializerName;
	}

	/*
	 * (non-Javadoc)
	 * @see com.alvitra.omf.serializer.AbstractSerializer#createException(int, java.lang.String)
	 */
	@Override
	protected SerializerException createException(int constantId, String message)
	{
		return new JSerializerException(constantId, message);
	}

	/*
	 * (non-Javadoc)
	 * @see com.alvitra.omf.serializer.AbstractSerializer#createException(int, java.lang.Throwable)
	 */
	@Override
	protected SerializerException createException(int constantId, Throwable th)
	{
		return new JSerializerException(constantId, th);
	}

	/*
	 * (non-Javadoc)
	 * @see com.alvitra.omf.serializer.AbstractSerializer#createException(int, java.lang.String, java.lang.Throwable)
	 */
	@Override
	protected SerializerException createException(int constantId, String message, Throwable th)
	{
		return new JSerializerException(constantId, message, th);
	}

	@Override
	public void setClassLoader(ClassLoader classLoader)
	{
		throw new UnsupportedOperationException("Operation is not supported.");
	}

	@Override
	public SerialSupport generateSerialSupport(Class objectClass, SerialSchema serialSchema) throws JSerializerException
	{
		return factory.generateSerialSupport(objectClass, classLoader, serialSchema);
	}
}
