package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class OutOfMemoryErrorSerialSupport extends ErrorSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an OutOfMemoryError back, built from the stored message.
		return new OutOfMemoryError(message);
	}

}
