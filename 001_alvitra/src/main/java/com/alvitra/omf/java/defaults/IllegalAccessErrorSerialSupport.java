package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class IllegalAccessErrorSerialSupport extends IncompatibleClassChangeErrorSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an IllegalAccessError back, built from the stored message.
		return new IllegalAccessError(message);
	}

}
