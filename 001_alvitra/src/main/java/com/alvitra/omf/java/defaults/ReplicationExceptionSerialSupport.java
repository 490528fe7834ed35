package com.alvitra.omf.java.defaults;

import com.alvitra.ds.replication.ReplicationErrorCode;
import com.alvitra.ds.replication.ReplicationException;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Custom JSerialSupport to efficiently store ReplicationException instances.
 */
public class ReplicationExceptionSerialSupport extends RuntimeExceptionSerialSupport {

	/**
	 * Writes the Throwable part first, then the error code.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		super.serialize(serializable, target, serializer);
		serialize(serializer, ((ReplicationException)serializable).getCode(), target);
	}

	/**
	 * The code follows the Throwable part read by instantiate(), so it is set here; this also
	 * serves the supports generated for subclasses.
	 */
	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		((ReplicationException)serializable).setCode((ReplicationErrorCode)deserialize(serializer, source));
	}

	@Override
	protected Throwable createInstance(String message) {
		// The stored code replaces UNDEFINED in deserialize().
		return new ReplicationException(ReplicationErrorCode.UNDEFINED, message);
	}

}
