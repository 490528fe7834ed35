package com.alvitra.sef.network.mf.config;

import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;

import java.util.Vector;

/**
 * Object management interface.
 */
public interface ObjectManager {

	/**
	 * Registers an object factory.
	 *
	 * @param factoryImpl object factory implementation class.
	 * @throws ObjectConfigurationException
	 */
	void registerFactory(Class factoryImpl) throws ObjectConfigurationException;

	/**
	 * Unregisters object factory.
	 *
	 * @param typeName object type name.
	 * @throws ObjectConfigurationException
	 */
	void unregisterFactory(String typeName) throws ObjectConfigurationException;

	/**
	 * Checks if object factory has been previously registered.
	 *
	 * @param typeName object type name.
	 * @return true of registered, false - otherwise.
	 */
	boolean isFactoryRegistered(String typeName);

	/**
	 * Returns list of registered object factory names.
	 *
	 * @return list of factory names.
	 */
	Vector<String> listRegisteredFactories();

	/**
	 * Returns object factory for type 'typeName'.
	 *
	 * @param typeName object type name.
	 * @return object factory.
	 */
	ObjectFactory lookupFactory(String typeName);
}
