package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Custom JSerialSupport to efficiently store UUID instances.
 */
public class UUIDSerialSupport extends AbstractSerialSupport {

	/**
	 * Writes the most significant 8 bytes, then the least significant 8 bytes.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			UUID uuid = (UUID)serializable;
			target.writeLong(uuid.getMostSignificantBits());
			target.writeLong(uuid.getLeastSignificantBits());
		} catch (IOException ioEx) {
			throw new JSerializerException(3014, ioEx);
		}
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			long mostSigBits = source.readLong();
			return new UUID(mostSigBits, source.readLong());
		} catch (IOException ioEx) {
			throw new JSerializerException(3015, ioEx);
		}
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		// do nothing as all is complete in instantiate()
	}

}
