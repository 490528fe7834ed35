package com.alvitra.omf.java.defaults;

import java.io.EOFException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class EOFExceptionSerialSupport extends IOExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an EOFException back, built from the stored message.
		return new EOFException(message);
	}

}
