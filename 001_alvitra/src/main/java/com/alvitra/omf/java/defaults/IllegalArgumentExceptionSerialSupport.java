package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class IllegalArgumentExceptionSerialSupport extends ExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an IllegalArgumentException back, built from the stored message.
		return new IllegalArgumentException(message);
	}

}
