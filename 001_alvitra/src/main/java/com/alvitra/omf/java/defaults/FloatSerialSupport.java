/*
 * Stores a Float as its four-byte big-endian IEEE 754 form and reads it back in instantiate, which
 * returns the complete value.
 */
package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Custom JSerialSupport to efficiently store Float instances.
 */
public class FloatSerialSupport extends AbstractSerialSupport {

	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			// writeFloat goes through Float.floatToIntBits, so every NaN is written as the
			// canonical NaN pattern; other values, including -0.0 and the infinities, round-trip
			// exactly.
			target.writeFloat(((Float)serializable).floatValue());
		}
		catch (IOException ioEx) {
			// Write failures map to code 3014 here and read failures to 3015 below, as in the
			// other supports.
			throw new JSerializerException(3014, ioEx);
		}
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			return Float.valueOf(source.readFloat());
		}
		catch (IOException ioEx) {
			throw new JSerializerException(3015, ioEx);
		}
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		// do nothing as all is complete in instantiate()
	}

}
