package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class RuntimeExceptionSerialSupport extends ExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives a RuntimeException back, built from the stored message.
		return new RuntimeException(message);
	}

}
