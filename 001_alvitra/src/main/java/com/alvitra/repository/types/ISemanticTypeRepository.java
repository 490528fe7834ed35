/*
 * Declares the storage contract for SemanticType definitions addressed by type name: adding with
 * an optional replace, removing, updating, resolving, lookup, existence checks and listing, all
 * failing with RepositoryException.
 */
package com.alvitra.repository.types;

import com.alvitra.repository.RepositoryException;

import java.util.List;

public interface ISemanticTypeRepository {
    void initTypeRepository() throws RepositoryException;
    void clearTypeRepository() throws RepositoryException;

    void addSemanticType(final SemanticType type, boolean replace) throws RepositoryException;
    void removeSemanticType(final String type, boolean isClass, boolean force) throws RepositoryException;
    void updateSemanticType(final SemanticType type) throws RepositoryException;

    String resolveSemanticType(final String type) throws RepositoryException;
    String resolveClass(String typeClass) throws RepositoryException;

    SemanticType getSemanticType(final String type) throws RepositoryException;

    boolean existsSemanticType(final String type) throws RepositoryException;

    /**
     * listSemanticTypes returns only names while getSemanticTypes returns full SemanticType
     * objects, and both are filtered by the same sysTypes flag.
     */
    List<String> listSemanticTypes(final boolean sysTypes) throws RepositoryException;
    List<SemanticType> getSemanticTypes(final boolean sysTypes) throws RepositoryException;
}
