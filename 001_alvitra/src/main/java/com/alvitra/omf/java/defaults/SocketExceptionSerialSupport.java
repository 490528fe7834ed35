package com.alvitra.omf.java.defaults;

import java.net.SocketException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class SocketExceptionSerialSupport extends IOExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives a SocketException back, built from the stored message.
		return new SocketException(message);
	}

}
