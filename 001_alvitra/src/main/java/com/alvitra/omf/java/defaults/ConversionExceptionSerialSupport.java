package com.alvitra.omf.java.defaults;

import com.thoughtworks.xstream.converters.ConversionException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class ConversionExceptionSerialSupport extends RuntimeExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an XStream ConversionException back, built from the stored message.
		return new ConversionException(message);
	}

}
