package com.alvitra.omf.java;

import com.alvitra.lib.utils.Pair;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.repository.types.SemanticType;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/**
 * This class provides a few utility methods for serializing and
 * deserializing strings.
 */
public class Utils extends com.alvitra.lib.utils.Utils
{
	private static final Charset CHARSET = StandardCharsets.UTF_8;

	//************************************************************************
	/** 
     * Serialize a string.
     *     
     * @param outstream the serialization stream where the object gets serialized.
     * @param s the string to serialize
     * @throws JSerializerException is thrown if an I/O error occurs
     */
	public static void serialize(String s, DataOutputStream outstream) throws JSerializerException
	{
		try
		{
			if (s == null)
			{
				outstream.writeInt(-1);
			}
			else
			{
				byte[] bytes = s.getBytes(CHARSET);

				outstream.writeInt(bytes.length);

				outstream.write(bytes);
			}
		}
		catch (IOException ex)
		{
			throw new JSerializerException(3014, ex);
		}
	}

	//************************************************************************
	/** 
     * Deserialize a string, from an input stream.
     * 
     * @param instream the input data stream to deserialize.
     * @throws JSerializerException  if an I/O error occurs
     * @return the string that is deserialized
     */
	public static String deserialize(DataInputStream instream) throws JSerializerException
	{
		try
		{
			int length = instream.readInt();

			//  Return a null string if length of stored string is negative.
			if (length < 0) return null;

			byte[] byteBuffer = new byte[length];
			instream.readFully(byteBuffer, 0, length);

			return new String(byteBuffer, CHARSET);
		}
		catch (IOException ex)
		{
			throw new JSerializerException(3015, ex);
		}
	}

	/**
	 * Returns a list of pairs of semantic types with their serial versions. First is taken from 
	 * aliases that form the object buffer and second is taken from the serialized buffer.
	 */
	public static List<Pair<SemanticType, Long>> analyze(byte[] buffer) throws JSerializerException
	{
		return analyze(new DataInputStream(new ByteArrayInputStream(buffer)));
	}

	/**
	 * Returns a list of pairs of semantic types with their object versions. First is taken from 
	 * aliases that form the object buffer and second is taken from the serialized buffer.
	 */
	public static synchronized List<Pair<SemanticType, Long>> analyze(DataInputStream stream) throws JSerializerException
	{
		//  "sys$analyze" alias is used
		JSerializer serializer = JSerializerFactory.getInstance().lookupSerializer("sys$analyze");
		if (serializer == null)
		{
			serializer = JSerializerFactory.getInstance().createSerializer("sys$analyze");
			serializer.forAnalyze = true;
			serializer.analyzeVisitors = new HashMap<>();
		}
		return serializer.analyze(stream);	
	}

	/**
	 * Returns true if the object buffer contains an obsolete object. The analysis of the buffer is performed by
	 * comparing the object aliases with serial objects inside the buffer. If serial objects are of old versions
	 * then the method returns true.
	 * 
	 * @throws JSerializerException if an exception occurs while analyzing the buffer
	 */
	public static boolean isObsolete(byte[] buffer) throws FactoryManagerException, JSerializerException
	{
		return isObsolete(new DataInputStream(new ByteArrayInputStream(buffer)));
	}

	/**
	 * Returns true if the object buffer contains an obsolete object. The analysis of the buffer is performed by
	 * comparing the object aliases with serial objects inside the buffer. If serial objects are of old versions
	 * then the method returns true.
	 * 
	 * @throws JSerializerException if an exception occurs while analyzing the buffer
	 */
	public static boolean isObsolete(DataInputStream stream) throws JSerializerException
	{
		for (Pair<SemanticType, Long> keyValue : analyze(stream))
		{
			if (!JSerializer.isActualClass(keyValue.first, keyValue.second))
			{
				return true;
			}
		}
		return false;	
	}
}
