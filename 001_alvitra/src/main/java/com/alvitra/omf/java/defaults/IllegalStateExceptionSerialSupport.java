package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class IllegalStateExceptionSerialSupport extends RuntimeExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an IllegalStateException back, built from the stored message.
		return new IllegalStateException(message);
	}

}
