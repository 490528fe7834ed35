package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class StackOverflowErrorSerialSupport extends ErrorSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives a StackOverflowError back, built from the stored message.
		return new StackOverflowError(message);
	}

}
