package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class NoClassDefFoundErrorSerialSupport extends ThrowableSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives a NoClassDefFoundError back, built from the stored message.
		return new NoClassDefFoundError(message);
	}

}
