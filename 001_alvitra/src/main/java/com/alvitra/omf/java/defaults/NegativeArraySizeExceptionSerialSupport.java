package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class NegativeArraySizeExceptionSerialSupport extends RuntimeExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives a NegativeArraySizeException back, built from the stored message.
		return new NegativeArraySizeException(message);
	}

}
