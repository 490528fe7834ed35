package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Custom JSerialSupport to efficiently store BigInteger instances.
 */
public class BigIntegerSerialSupport extends AbstractSerialSupport {

	/**
	 * Layout is a 4-byte length followed by the two's-complement bytes, most significant first.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			byte[] bytes = ((BigInteger)serializable).toByteArray();
			target.writeInt(bytes.length);
			target.write(bytes);
		} catch (IOException ioEx) {
			throw new JSerializerException(3014, ioEx);
		}
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			byte[] bytes = new byte[source.readInt()];
			source.readFully(bytes);
			return new BigInteger(bytes);
		} catch (IOException ioEx) {
			throw new JSerializerException(3015, ioEx);
		}
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		// do nothing as all is complete in instantiate()
	}

}
