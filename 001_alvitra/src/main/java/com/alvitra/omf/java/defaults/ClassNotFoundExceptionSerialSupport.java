package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class ClassNotFoundExceptionSerialSupport extends ExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives a ClassNotFoundException back, built from the stored message.
		return new ClassNotFoundException(message);
	}

	/**
	 * ClassNotFoundException refuses initCause(), so the cause goes into the constructor.
	 */
	@Override
	protected Throwable createInstance(String message, Throwable cause) {
		return new ClassNotFoundException(message, cause);
	}

}
