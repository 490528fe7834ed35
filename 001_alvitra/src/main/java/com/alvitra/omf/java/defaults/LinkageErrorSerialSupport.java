package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class LinkageErrorSerialSupport extends ThrowableSerialSupport {

	/**
	 * Gives a LinkageError back, built from the stored message.
	 */
	@Override
	protected Throwable createInstance(String message) {
		return new LinkageError(message);
	}

}
