package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class ClassCastExceptionSerialSupport extends RuntimeExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives a ClassCastException back, built from the stored message.
		return new ClassCastException(message);
	}

}
