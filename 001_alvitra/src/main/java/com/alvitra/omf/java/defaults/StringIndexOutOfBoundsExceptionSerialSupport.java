package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class StringIndexOutOfBoundsExceptionSerialSupport extends IndexOutOfBoundsExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives a StringIndexOutOfBoundsException back, built from the stored message.
		return new StringIndexOutOfBoundsException(message);
	}

}
