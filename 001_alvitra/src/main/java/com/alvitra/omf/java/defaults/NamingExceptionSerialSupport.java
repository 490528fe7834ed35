package com.alvitra.omf.java.defaults;

import javax.naming.NamingException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class NamingExceptionSerialSupport extends ExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives a NamingException back, built from the stored message.
		return new NamingException(message);
	}

}
