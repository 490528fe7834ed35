package com.alvitra.omf.java.defaults;

import javassist.CannotCompileException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class CannotCompileExceptionSerialSupport extends ExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives a javassist CannotCompileException back, built from the stored message.
		return new CannotCompileException(message);
	}

}
