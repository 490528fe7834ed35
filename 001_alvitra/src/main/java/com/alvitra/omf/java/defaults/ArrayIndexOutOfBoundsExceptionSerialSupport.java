package com.alvitra.omf.java.defaults;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class ArrayIndexOutOfBoundsExceptionSerialSupport extends IndexOutOfBoundsExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an ArrayIndexOutOfBoundsException back, built from the stored message.
		return new ArrayIndexOutOfBoundsException(message);
	}

}
