package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class IndexOutOfBoundsExceptionSerialSupport extends RuntimeExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an IndexOutOfBoundsException back, built from the stored message.
		return new IndexOutOfBoundsException(message);
	}

}
