package com.alvitra.sef.network.mf.config;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sdo.StructuredDataObject;

/**
 * Configuration object interface.
 */
public interface ConfigurationObject extends NamedObject, StructuredDataObject {
	/**
	 * Initializes the object.
	 *
	 * @param context runtime context.
	 * @throws Exception if fails.
	 */
	void init(RuntimeContext context) throws Exception;

	/**
	 * Destroys the object.
	 */
	void destroy();

	/**
	 * Checks if the server should be stoped if an error occurs during the object initialization.
	 *
	 * @return true if abort, false - otherwise.
	 */
	boolean abortOnFailure();
}
