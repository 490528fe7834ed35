package com.alvitra.sef.network.mf.config;

import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.sef.FabricException;

import java.util.List;

/**
 * Interface that should be implemented by Object Factory instances.
 */
public interface ObjectFactory<T> extends ConfigurationObject {

    /**
     * Returns factory the name of the managed type.
     *
     * @return type name.
     */
    String getName();

    /**
     * Returns object namespace.
     *
     * @return namespace.
     */
    String getNamespace();

    /**
     * Returns factory SemanticType.
     *
     * @return SemanticType instance.
     */
    SemanticType getSemanticType();

    /**
     * Returns a list of supported models.
     *
     * @return List of SemanticType instances
     */
    List<SemanticType> getSupportedTypes();

    /**
     * Returns a list of supported model names.
     *
     * @return List of model names.
     */
    List<String> listSupportedModels();

    /**
     * Adds an instance of managed object to the list of registered objects.
     *
     * @param objectName object name.
     * @param object     managed object.
     * @throws ObjectConfigurationException
     */
    void addObject(String objectName, T object) throws ObjectConfigurationException;

    /**
     * Returns list of managed object instances.
     *
     * @return list of objects.
     */
    List<T> getObjects();

    /**
     * Returns a managed object by name.
     *
     * @param objectName object name.
     * @return managed object instance, or null if not found.
     */
    T lookupObject(String objectName);

    /**
     * Returns a list of names of registered objects.
     *
     * @return List of names.
     */
    List<String> listRegisteredObjects();

    /**
     * Checks if an objects was previously registered.
     *
     * @param objectName object name.
     * @return true - registered, false - otherwise.
     */
    boolean isObjectRegistered(String objectName);

    /**
     * Registers an instance of TLP Component 'component' by name 'objectName'.
     * The registered object is persinted with the TFCache.
     *
     * @param objectName     object name.
     * @param object         the Component to be registered.
     * @return registered object instance.
     * @throws FabricException if an error occurs.
     * @throws ObjectConfigurationException
     */
    T registerObject(String objectName, T object) throws FabricException, ObjectConfigurationException;

    /**
     * Unregisters object by name. The object data is removed from the TFCache.
     *
     * @param objectName object name.
     * @throws ObjectConfigurationException
     */
    void unregisterObject(String objectName) throws ObjectConfigurationException;

    /**
     * Saves TLP object instance bypassing validation.
     *
     * @param objectName object name.
     * @param object     the object instance to be saved.
     * @throws ObjectConfigurationException
     */
    void saveObject(String objectName, T object) throws ObjectConfigurationException;

    /**
     * Loads previously persisted instance of the TLP Component.
     *
     * @param objectName object name.
     * @return instance of TLP Component.
     * @throws ObjectConfigurationException
     */
    T loadObject(String objectName) throws ObjectConfigurationException;

}
