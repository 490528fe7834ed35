/*
 * Stores a Byte as one signed byte and reads it back as a Byte.
 */
package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Custom JSerialSupport to efficiently store Byte instances.
 */
public class ByteSerialSupport extends AbstractSerialSupport {

	/**
	 * Writes exactly 1 byte.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			// writeByte keeps the low 8 bits of its int argument, and a widened byte keeps all of
			// them, so -1 is written as 0xFF.
			target.writeByte(((Byte)serializable).byteValue());
		} catch (IOException ioEx) {
			throw new JSerializerException(3014, ioEx);
		}
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			// readByte reads the byte back as signed, so 0xFF returns as -1 and the range stays
			// -128 to 127.
			return Byte.valueOf(source.readByte());
		} catch (IOException ioEx) {
			throw new JSerializerException(3015, ioEx);
		}
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		// do nothing as all is complete in instantiate()
	}

}
