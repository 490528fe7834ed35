package com.alvitra.omf.java.defaults;

import java.net.BindException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class BindExceptionSerialSupport extends SocketExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives a BindException back, built from the stored message.
		return new BindException(message);
	}

}
