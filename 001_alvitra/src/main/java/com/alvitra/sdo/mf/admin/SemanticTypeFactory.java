package com.alvitra.sdo.mf.admin;

import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.StructuredDataObject;

/**
 * Defines services for a semantic type factory container.  It allows for
 * registration, lookup, and removal of semantic model entities.  It delegating entity
 * construction services primarily provide a client context to the repository
 * administrator.
 *
 **/
public interface SemanticTypeFactory
{
    /**
     * Registers specified semantic types with controller.
     * <BR>If a semantic type has already been registered for the model entity, its
     * definition will be replaced with the supplied semantic type object.
     *
     * @param data  semantic type
     */
    public void addSemanticType(SemanticType data)
      throws SemanticTypeFactoryException;

    /**
     * Unregisters a defined semantic type from controller.
     * <BR><B>NOTE:</B>  For safety purposes this can only successfully execute when the type
     * is associated with a known, user-defined data model.  This ensures a less-cognizant
     * container implementation will not accidentally remove data elements that it was not
     * designed to support for external container usage.
     *
     * @param typeName  semantic type name
     */
    public void removeSemanticType(String typeName)
      throws SemanticTypeFactoryException;

    /**
     * Unregisters a defined semantic type from controller.
     *
     * @param typeName  semantic type name
     * @param force     flag to bypass class-loading restrictions
     */
    public void removeSemanticType(String typeName, boolean force)
      throws SemanticTypeFactoryException;

    /**
     * Verifies if semantic type has been registered.
     *
     * @param typeName  semantic type name
     * @return true if semantic type exists in factory
     */
    public boolean existsSemanticType(String typeName);
    
    /**
     * Verifies if semantic type has been registered for the specified
     * class type.
     *
     * @param type class type
     * @return true if semantic type exists in factory
     */
    public boolean existsSemanticClass(Class type);
    
    /**
     * Verifies if semantic type has been registered for the specified
     * class name.
     *
     * @param className class name
     * @return true if semantic type exists in factory
     */
    public boolean existsSemanticClass(String className);

    /**
     * Constructs SemanticType from specified class.
     *
     * @param type class type for data
     */
    public SemanticType createSemanticType(Class type);
    
    /**
     * Constructs SemanticType with specified name and definition class name.
     *
     * @param typeName  semantic type name
     * @param definition semantic type definition
     */
    public SemanticType createSemanticType(String typeName, String definition);
    
    /**
     * Constructs SemanticType with specified name and class type.
     *
     * @param typeName  semantic type name
     * @param type class type for data
     */
    public SemanticType createSemanticType(String typeName, Class type);
    
    /**
     * Constructs SemanticType with specified name and instance.
     *
     * @param typeName  semantic type name
     * @param data data object
     */
    public SemanticType createSemanticType(String typeName, StructuredDataObject data);

    /**
     * Looks up presence of dependencies on this type.
     *
     * @param type  semantic type instance
     */
    public boolean hasDependencies(SemanticType type);
}
