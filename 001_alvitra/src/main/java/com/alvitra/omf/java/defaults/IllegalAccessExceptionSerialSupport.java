package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class IllegalAccessExceptionSerialSupport extends ExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an IllegalAccessException back, built from the stored message.
		return new IllegalAccessException(message);
	}

}
