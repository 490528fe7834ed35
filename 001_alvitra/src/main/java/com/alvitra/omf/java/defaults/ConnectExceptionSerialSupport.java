package com.alvitra.omf.java.defaults;

import java.net.ConnectException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class ConnectExceptionSerialSupport extends SocketExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives a ConnectException back, built from the stored message.
		return new ConnectException(message);
	}

}
