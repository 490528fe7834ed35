package com.alvitra.omf;

import com.alvitra.omf.serializer.SerializerFactory;

/**
 * Interface for classes that need the ability to resolve and instantiate
 * serializers for transforming objects to and from serialized forms.
 * 
 * Serializers are resolved by using both a serialization method ("serializer"),
 * as well as an initialization string that is used to enable serialization
 * feature that require some pre-process configuration.
 * 
 */
public interface SerializerSupport {

	/**
	 * Initialize the specified serializer factory to support the serialization
	 * method and specified initialization.
	 */
	void initSerializer( SerializerFactory serializerFactory, String args )
			throws SerializerSupportException;
}
