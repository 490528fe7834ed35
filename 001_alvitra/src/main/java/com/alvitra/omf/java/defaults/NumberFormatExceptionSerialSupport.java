package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class NumberFormatExceptionSerialSupport extends IllegalArgumentExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives a NumberFormatException back, built from the stored message.
		return new NumberFormatException(message);
	}

}
