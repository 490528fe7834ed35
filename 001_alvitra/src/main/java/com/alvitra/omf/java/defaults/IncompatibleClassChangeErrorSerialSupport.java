package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class IncompatibleClassChangeErrorSerialSupport extends LinkageErrorSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an IncompatibleClassChangeError back, built from the stored message.
		return new IncompatibleClassChangeError(message);
	}

}
