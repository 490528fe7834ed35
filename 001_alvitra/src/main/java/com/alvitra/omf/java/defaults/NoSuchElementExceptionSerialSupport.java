package com.alvitra.omf.java.defaults;

import java.util.NoSuchElementException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class NoSuchElementExceptionSerialSupport extends ExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives a NoSuchElementException back, built from the stored message.
		return new NoSuchElementException(message);
	}

}
