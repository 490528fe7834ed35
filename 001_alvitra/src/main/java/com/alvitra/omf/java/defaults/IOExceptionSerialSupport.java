package com.alvitra.omf.java.defaults;

import java.io.IOException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class IOExceptionSerialSupport extends ExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an IOException back, built from the stored message.
		return new IOException(message);
	}

}
