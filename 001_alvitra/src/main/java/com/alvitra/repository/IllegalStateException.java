package com.alvitra.repository;

import com.alvitra.sef.FabricException;

/**
 * Thrown by repository operations that are not allowed in the current state of the context.
 */
public class IllegalStateException extends FabricException {

/**
 * Constructs an IllegalStateException without a detail message.
 */
	public IllegalStateException(){
		// Uses the prefix returned by getPrefix() below.
		super();
	}

/**
 * Constructs an IllegalStateException with specific detail message.
 * 
 * @param message  the detail message.
 */
	public IllegalStateException(String message){
		super(message);
	}

	/**
	 * The label that FabricException uses for this exception type.
	 */
	@Override
	protected String getPrefix() {
		return "Illegal State Exception";
	}

}
