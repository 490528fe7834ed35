package com.alvitra.sdo.mf.admin;

import com.alvitra.repository.types.SemanticType;

import java.util.List;
import java.util.Map;

/**
 * Defines services for a semantic type factory container.  It provides services
 * for querying and lookup of repository types.
 *
 **/
public interface SemanticTypeCache
{
    /**
     * Verifies if semantic type has been registered.
     *
     * @param typeName  semantic type name
     * @return true if semantic type exists in factory
     */
    public boolean existsSemanticType(String typeName);

    /**
     * Verifies if semantic type has been registered for specified class type.
     *
     * @param type class type
     * @return true if semantic type exists in factory for class type
     */
    public boolean existsSemanticClass(Class type);

    /**
     * Verifies if semantic type has been registered for specified class name.
     *
     * @param className  class name
     * @return true if semantic type exists in factory for class name
     */
    public boolean existsSemanticClass(String className);

    /**
     * Looks up semantic type identifier using provided semantic type name.
     *
     * @param typeName  semantic type name
     * @return named semantic type instance
     */
    public SemanticType lookupSemanticType(String typeName);

    /**
     * Looks up semantic type identifier using provided class definition.
     *
     * @param type  class type
     * @return named semantic type instance
     */
    public SemanticType lookupSemanticClass(Class type);

    /**
     * Looks up semantic type identifier using provided class name.
     *
     * @param className  class name
     * @return named semantic type instance
     */
    public SemanticType lookupSemanticClass(String className);

    /**
     * Resolves semantic type identifier using provided semantic type name.
     *
     * @param typeName  semantic type name
     * @return resolved semantic type identifier
     */
    public String resolveSemanticType(String typeName);

    /**
     * Resolves semantic type identifier using provided class definition.
     *
     * @param type  class type
     * @return resolved semantic type identifier
     */
    public String resolveSemanticClass(Class type);

    /**
     * Resolves semantic type identifier using provided class name.
     *
     * @param className  class name
     * @return resolved semantic type identifier
     */
    public String resolveSemanticClass(String className);

    /**
     * Retrieves list of all semantic type identifiers in the container.
     *
     * @return array of semantic type identifiers
     */
    public List<String> listSemanticTypes();

    /**
     * Retrieves list of all semantic type identifiers defined in the container
     * that are derivatives of specified ancestor.
     *
     * @param ancestor  data object ancestor
     * @return array of semantic type identifiers returned as list
     */
    public List<String> listSemanticTypesByAncestor(String ancestor);

    /**
     * Lists all user semantic types in the container
     *
     * @return array of semantic type identifiers
     */
    public List<String> listUserSemanticTypes();

    /**
     * Retrieves list of all user semantic type identifiers defined in the container
     * that are derivatives of specified ancestor.
     *
     * @param ancestor  data object ancestor
     * @return array of semantic type identifiers returned as list
     */
    public List<String> listUserSemanticTypesByAncestor(String ancestor);

    /**
     * Retrieves list of implicit nested types defined in instance structures of
     * specified type.
     *
     * @param typeName  semantic type identifier
     * @return named semantic type instance
     */
    public List<String> listComponentSemanticTypes(String typeName);

    /**
     * Retrieves list of all semantic type identifiers defined in container
     * that are derivatives of semantic types physically embedded within the
     * supplied type.
     *
     * @param typeName  semantic type identifier
     * @return list of semantic type identifiers containing the specified type
     */
    public List<String> listDependentSemanticTypes(String typeName);

    /**
     * Retrieves list of all user semantic type identifiers defined in container
     * that are derivatives of semantic types physically embedded within the
     * supplied type.
     *
     * @param typeName  semantic type identifier
     * @return list of semantic type identifiers containing the specified type
     */
    public List<String> listDependentUserSemanticTypes(String typeName);

    /**
     * Determines if specified semantic type has been registered as dependent upon
     * type specified as dependency.
     *
     * @param typeName   semantic type identifier
     * @param dependency  semantic type identifier
     * @return boolean indicating dependency relationship of semantic types
     */
    public boolean isSemanticTypeDependsOn(String typeName, String dependency);

    /**
     * Retrieves complete ancestor hierarchy tree for container.
     * This is provided as a map of map of lists.
     *
     * @return new map with ancestor tree definition
     */
    public Map<String, Object> getAncestorTree();

    /**
     * Retrieves the user ancestor tree.
     *
     * @return a tree of the user ancestors.
     */
    public Map<String, Object> getUserAncestorTree();
}
