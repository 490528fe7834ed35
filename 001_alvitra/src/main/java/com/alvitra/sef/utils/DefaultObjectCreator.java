package com.alvitra.sef.utils;

import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;

/**
 * This is an interface which is used to create default instances of objects.
 */
public interface DefaultObjectCreator<T> {

	/**
	 * Creates a new object of a given type
	 * @return Newly created object
	 */
	public T createDefaultObject() throws ObjectConfigurationException;

}
