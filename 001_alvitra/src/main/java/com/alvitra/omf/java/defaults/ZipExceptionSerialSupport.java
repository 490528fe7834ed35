package com.alvitra.omf.java.defaults;

import java.util.zip.ZipException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class ZipExceptionSerialSupport extends IOExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives a ZipException back, built from the stored message.
		return new ZipException(message);
	}

}
