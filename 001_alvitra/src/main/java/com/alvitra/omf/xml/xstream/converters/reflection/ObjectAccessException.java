package com.alvitra.omf.xml.xstream.converters.reflection;

import com.alvitra.omf.xml.XSerializerRuntimeException;

/**
 * It is not possible to write to the field on a given object.
 */
public class ObjectAccessException extends XSerializerRuntimeException {

    /**
     * Thrown when a field on an object cannot be read or written.
     */
    public ObjectAccessException(String message) {
	super(message);
    }

    public ObjectAccessException(Throwable cause) {
	super(cause);
    }

    public ObjectAccessException(String message, Throwable cause) {
	super(message, cause);
    }
}
