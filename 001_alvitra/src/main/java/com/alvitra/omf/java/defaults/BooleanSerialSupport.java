/*
 * Stores a Boolean as one byte and reads it back as a Boolean.
 */
package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Custom JSerialSupport to efficiently store Boolean instances.
 */
public class BooleanSerialSupport extends AbstractSerialSupport {

	/**
	 * Writes exactly 1 byte: 1 for true, 0 for false.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			target.writeBoolean(((Boolean)serializable).booleanValue());
		} catch (IOException ioEx) {
			throw new JSerializerException(3014, ioEx);
		}
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			// readBoolean treats any nonzero byte as true, and Boolean.valueOf returns the shared
			// TRUE or FALSE instance rather than a new object.
			return Boolean.valueOf(source.readBoolean());
		} catch (IOException ioEx) {
			// An empty stream gives an EOFException, which is an IOException and so is wrapped
			// with code 3015.
			throw new JSerializerException(3015, ioEx);
		}
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		// do nothing as all is complete in instantiate()
	}

}
