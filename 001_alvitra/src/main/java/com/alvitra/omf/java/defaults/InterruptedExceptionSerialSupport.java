package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class InterruptedExceptionSerialSupport extends ExceptionSerialSupport {

	/**
	 * Gives an InterruptedException back, built from the stored message.
	 */
	@Override
	protected Throwable createInstance(String message) {
		return new InterruptedException(message);
	}

}
