package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class NoSuchMethodExceptionSerialSupport extends RuntimeExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives a NoSuchMethodException back, built from the stored message.
		return new NoSuchMethodException(message);
	}

}
