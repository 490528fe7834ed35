package com.alvitra.repository;

import com.alvitra.sef.FabricException;

/**
 * Raised when an operation requires a capability that the repository does not support.
 */
public class UnsupportedCapabilityException extends FabricException {

/**
 * Uses the prefix returned by getPrefix() below.
 */
public UnsupportedCapabilityException(){
	super();
}
	
public UnsupportedCapabilityException(String message){
	super(message);
}

	@Override
	protected String getPrefix() {
		return "Unsupported Capability Exception";
	}
}
