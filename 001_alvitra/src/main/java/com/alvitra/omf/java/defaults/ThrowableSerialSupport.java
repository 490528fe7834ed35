package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.omf.java.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class ThrowableSerialSupport extends AbstractSerialSupport {

	/**
	 * Writes the message, then the stack trace and the cause through the serializer. Supports
	 * generated for subclasses read these three back in the same order in their own instantiate().
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		
		Throwable throwable = (Throwable)serializable;
		
		Utils.serialize(throwable.getMessage(), target);
		serialize(serializer, throwable.getStackTrace(), target);
		// getCause() gives null for a throwable that is its own cause, so no cycle is written.
		serialize(serializer, throwable.getCause(), target);
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		
		String message = Utils.deserialize(source);
		StackTraceElement[] stackTrace = (StackTraceElement[])deserialize(serializer, source);
		Throwable cause = (Throwable)deserialize(serializer, source);
		
		Throwable throwable = createInstance(message, cause);
		throwable.setStackTrace(stackTrace);
		return throwable;
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		// do nothing as all is complete in instantiate()
	}

	/**
	 * Gives a Throwable back, built from the stored message. Each subclass support returns its own
	 * type here.
	 */
	protected Throwable createInstance(String message) {
		return new Throwable(message);
	}

	/**
	 * Builds the instance from the message and attaches the stored cause, if any.
	 */
	protected Throwable createInstance(String message, Throwable cause) {
		Throwable throwable = createInstance(message);
		if (cause != null) {
			throwable.initCause(cause);
		}
		return throwable;
	}

}
