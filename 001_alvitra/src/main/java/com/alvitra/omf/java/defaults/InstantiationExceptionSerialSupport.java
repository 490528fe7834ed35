package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class InstantiationExceptionSerialSupport extends ExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		return new InstantiationException(message);
	}

}
