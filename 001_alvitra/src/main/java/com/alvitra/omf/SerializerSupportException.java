package com.alvitra.omf;

/**
 * General exception thrown when serializer factory fails to resolve 
 * serializer factories or serializers.
 * 
 */
public class SerializerSupportException extends Exception 
{
	/**
	 * Creates an instance of this class.
	 */
	public SerializerSupportException( String error ) {
		// This is a checked exception outside the IAbstractExceptionEvent tree, so it has no error
		// code and no event id.
		super( error );
	}

	/**
	 * Creates an instance of this class.
	 */
	public SerializerSupportException( String error, Throwable exception ) {
		super( error, exception );
	}
	
	/**
	 * Creates an instance of this class.
	 */
	public SerializerSupportException( Throwable exception ) {
		// The message is copied from the cause, and becomes null if the cause has none. A null
		// cause throws NullPointerException.
		super( exception.getMessage(), exception );
	}

	/**
	 * Returns a string representation of this class.
	 */
	public String toString() {
		// Gives "Serializer Support Exception: " followed by the message, with no class name.
		return "Serializer Support Exception: " + getMessage();
	}
}
