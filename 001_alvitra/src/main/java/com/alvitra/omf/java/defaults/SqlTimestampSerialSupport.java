package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Timestamp;

/**
 * Custom JSerialSupport to efficiently store Timestamp instances.
 */
public class SqlTimestampSerialSupport extends AbstractSerialSupport {

	/**
	 * Writes the milliseconds since the epoch as 8 bytes, then the nanoseconds as 4 bytes, since
	 * getTime() keeps only the milliseconds.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			Timestamp timestamp = (Timestamp)serializable;
			target.writeLong(timestamp.getTime());
			target.writeInt(timestamp.getNanos());
		} catch (IOException ioEx) {
			throw new JSerializerException(3014, ioEx);
		}
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			Timestamp timestamp = new Timestamp(source.readLong());
			timestamp.setNanos(source.readInt());
			return timestamp;
		} catch (IOException ioEx) {
			throw new JSerializerException(3015, ioEx);
		}
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		// do nothing as all is complete in instantiate()
	}

}
