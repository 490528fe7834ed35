/*
 * Stores a Long as eight big-endian bytes and returns the decoded value straight from instantiate,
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
 * Custom JSerialSupport to efficiently store Long instances.
 */
public class LongSerialSupport extends AbstractSerialSupport {

	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			// The full 64-bit range is written, so every value round-trips, from Long.MIN_VALUE to
			// Long.MAX_VALUE.
			target.writeLong(((Long)serializable).longValue());
		} catch (IOException ioEx) {
			throw new JSerializerException(3014, ioEx);
		}
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			// A stream holding fewer than eight bytes ends in EOFException, reported as
			// JSerializerException code 3015.
			return Long.valueOf(source.readLong());
		} catch (IOException ioEx) {
			throw new JSerializerException(3015, ioEx);
		}
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		// do nothing as all is complete in instantiate()
	}

}
