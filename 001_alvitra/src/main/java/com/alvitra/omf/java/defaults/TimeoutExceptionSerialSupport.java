package com.alvitra.omf.java.defaults;

import java.util.concurrent.TimeoutException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class TimeoutExceptionSerialSupport extends ExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives a TimeoutException back, built from the stored message.
		return new TimeoutException(message);
	}

}
