package com.alvitra.omf.java.defaults;

import java.io.FileNotFoundException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class FileNotFoundExceptionSerialSupport extends IOExceptionSerialSupport {

	/**
	 * Gives a FileNotFoundException back, built from the stored message.
	 */
	@Override
	protected Throwable createInstance(String message) {
		return new FileNotFoundException(message);
	}

}
