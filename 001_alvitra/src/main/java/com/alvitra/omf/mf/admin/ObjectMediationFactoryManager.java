package com.alvitra.omf.mf.admin;

import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.serializer.SerializerFactory;

/**
 * Holds a context's serializer factories by name and hands out alias managers for them.
 */
public interface ObjectMediationFactoryManager {

	/**
	 * Returns a new alias manager whose classes load through this manager.
	 */
	public ObjectMediationAliasManager newAliasManager();

	/**
	 * Registers a serializer factory class; its static init and getInstance methods supply the
	 * instance.
	 */
	public void addSerializerFactory(Class factoryClass) throws FactoryManagerException;

	/**
	 * Removes and destroys the named factory.
	 */
	public void removeSerializerFactory(String factoryName) throws FactoryManagerException;

	/**
	 * Returns the named factory, or null if there is none.
	 */
	public SerializerFactory lookupSerializerFactory(String factoryName);

}
