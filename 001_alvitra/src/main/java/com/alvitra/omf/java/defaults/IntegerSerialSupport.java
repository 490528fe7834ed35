/*
 * Stores an Integer as four big-endian bytes and returns the decoded value from instantiate,
 * leaving deserialize empty.
 */
package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Custom JSerialSupport to efficiently store Integer instances.
 */
public class IntegerSerialSupport extends AbstractSerialSupport {

	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			// Any int fits exactly, so every value round-trips; for example, 258 is written as 00
			// 00 01 02.
			target.writeInt(((Integer)serializable).intValue());
		} catch (IOException ioEx) {
			throw new JSerializerException(3014, ioEx);
		}
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			// Integer.valueOf returns cached instances for -128 to 127, so small values may come
			// back as shared objects.
			return Integer.valueOf(source.readInt());
		} catch (IOException ioEx) {
			throw new JSerializerException(3015, ioEx);
		}
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		// do nothing as all is complete in instantiate()
	}

}
