package com.alvitra.sef.network.tlp.impl;

import com.alvitra.sef.FabricException;

/**
 * Invalid connection type.
 */
public class InvalidConnectionTypeException extends FabricException {
	
	/**
	 * Creates a new InvalidConnectionTypeException.
	 */
	InvalidConnectionTypeException(String message) {
		// Package-private constructor: only this package throws it, but callers elsewhere can
		// catch it.
		super(message);
	}
}
