package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class ErrorSerialSupport extends ThrowableSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an Error back, built from the stored message.
		return new Error(message);
	}

}
