package com.alvitra.omf.java.defaults;

import javassist.NotFoundException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class NotFoundExceptionSerialSupport extends ExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives a javassist NotFoundException back, built from the stored message.
		return new NotFoundException(message);
	}

}
