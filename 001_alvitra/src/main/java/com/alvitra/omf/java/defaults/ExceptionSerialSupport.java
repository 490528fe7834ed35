package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class ExceptionSerialSupport extends ThrowableSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an Exception back, built from the stored message.
		return new Exception(message);
	}

}
