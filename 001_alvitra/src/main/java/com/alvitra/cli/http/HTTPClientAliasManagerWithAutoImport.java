/*
 * Wraps the connection's ObjectMediationAliasManager so that both the semantic-type cache and the
 * alias manager work through one object. Lookups keyed by a type name string first check the local
 * manager and, if the type is missing there, ask the connection to import it before delegating.
 * These are lookupSemanticType, existsSemanticType, resolveSemanticType, lookup(String) and
 * isAliased(String). Class-keyed queries, list and tree queries, and the alias and unalias
 * mutators delegate straight through without importing. They therefore see only the types already
 * present locally.
 */
package com.alvitra.cli.http;

import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.omf.serializer.AliasManager;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;

import java.util.List;
import java.util.Map;

public class HTTPClientAliasManagerWithAutoImport implements SemanticTypeCache, AliasManager
{
    /**
     * The connection is kept only to import missing semantic types on demand.
     */
    private final HTTPFabricConnection connection;
    /**
     * The manager is taken from the connection once, in the constructor. All delegation then goes
     * to that same instance, even if the connection later hands out another one.
     */
    private final ObjectMediationAliasManager aliasManager;

    public HTTPClientAliasManagerWithAutoImport(HTTPFabricConnection _connection)
    {
        connection = _connection;
        aliasManager = connection.getAliasManager();
    }

    @Override
    public String resolveSemanticClass(Class className) {
        return aliasManager.resolveSemanticClass(className);
    }

    @Override
    public SemanticType lookupSemanticType(String typeName) {
        // The import comes first, so a type the server knows but the client has not yet seen is
        // found on the first lookup instead of coming back absent.
        importSemanticTypeIfNotExist(typeName);
        return aliasManager.lookupSemanticType(typeName);
    }

    @Override
    public SemanticType lookupSemanticClass(Class className) {
        return aliasManager.lookupSemanticClass(className);
    }

    @Override
    public SemanticType lookupSemanticClass(String className) {
        return aliasManager.lookupSemanticClass(className);
    }

    @Override
    public boolean existsSemanticType(String typeName) {
        // Because the import runs before the check, this can return true for a type that was not
        // local when the call began.
        importSemanticTypeIfNotExist(typeName);
        return aliasManager.existsSemanticType(typeName);
    }

    @Override
    public boolean existsSemanticClass(Class className) {
        return aliasManager.existsSemanticClass(className);
    }

    @Override
    public boolean existsSemanticClass(String className) {
        return aliasManager.existsSemanticClass(className);
    }

    @Override
    public List<String> listSemanticTypes() {
        // No import happens here, so the list holds only the types already loaded locally, for
        // example those pulled in by earlier name lookups.
        return aliasManager.listSemanticTypes();
    }

    @Override
    public String resolveSemanticType(String typeName) {
        importSemanticTypeIfNotExist(typeName);
        return aliasManager.resolveSemanticType(typeName);
    }

    @Override
    public String resolveSemanticClass(String className) {
        return aliasManager.resolveSemanticClass(className);
    }

    @Override
    public List<String> listSemanticTypesByAncestor(String parent) {
        return aliasManager.listSemanticTypesByAncestor(parent);
    }

    @Override
    public List<String> listUserSemanticTypes() {
        return aliasManager.listUserSemanticTypes();
    }

    @Override
    public List<String> listUserSemanticTypesByAncestor(String parent) {
        return aliasManager.listUserSemanticTypesByAncestor(parent);
    }

    @Override
    public void alias(String alias, Class type) throws FactoryManagerException {
        aliasManager.alias(alias, type);
    }

    @Override
    public void aliasImmutableType(SemanticType typeInfo) throws FactoryManagerException {
        aliasManager.aliasImmutableType(typeInfo);
    }

    @Override
    public void aliasImmutableType(Class type) {
        aliasManager.aliasImmutableType(type);
    }

    @Override
    public boolean isImmutableTypeAliased(Class type) {
        return aliasManager.isImmutableTypeAliased(type);
    }

    @Override
    public void alias(SemanticType typeInfo) throws FactoryManagerException {
        aliasManager.alias(typeInfo);
    }

    @Override
    public void unalias(SemanticType typeInfo) throws FactoryManagerException {
        aliasManager.unalias(typeInfo);
    }

    @Override
    public void unalias(String alias) throws FactoryManagerException {
        aliasManager.unalias(alias);
    }

    @Override
    public List<String> listAliases() {
        return aliasManager.listAliases();
    }

    @Override
    public String lookup(Class type) {
        return aliasManager.lookup(type);
    }

    @Override
    public String lookup(String typeName) {
        // Resolving the alias of a type name may import that type from the server first, just as
        // the semantic-type lookups do.
        importSemanticTypeIfNotExist(typeName);
        return aliasManager.lookup(typeName);
    }

    @Override
    public String resolveClass(String alias) {
        return aliasManager.resolveClass(alias);
    }

    @Override
    public boolean isAliased(String alias) {
        // An alias string is treated as a type name for the import, so a server type whose name
        // equals the alias becomes aliased locally before the check runs.
        importSemanticTypeIfNotExist(alias);
        return aliasManager.isAliased(alias);
    }

    @Override
    public boolean isAliased(Class type) {
        return aliasManager.isAliased(type);
    }

    @Override
    public boolean isClassAliased(String alias) {
        return aliasManager.isClassAliased(alias);
    }

    public boolean isInstanceOfAncestor(String semanticClass) throws FactoryManagerException {
        return aliasManager.isInstanceOfAncestor(semanticClass);
    }

    @Override
    public List<String> listComponentSemanticTypes(String name) {
        return aliasManager.listSemanticTypes();
    }

    @Override
    public List<String> listDependentSemanticTypes(String name) {
        return aliasManager.listDependentSemanticTypes(name);
    }

    @Override
    public List<String> listDependentUserSemanticTypes(String name) {
        return aliasManager.listDependentUserSemanticTypes(name);
    }

    @Override
    public boolean isSemanticTypeDependsOn(String typeName, String parentTypeName) {
        return aliasManager.isSemanticTypeDependsOn(typeName, parentTypeName);
    }

    @Override
    public Map<String, Object> getAncestorTree() {
        return aliasManager.getAncestorTree();
    }

    @Override
    public Map<String, Object> getUserAncestorTree() {
        return aliasManager.getUserAncestorTree();
    }

    private void importSemanticTypeIfNotExist(String typeName) {
        // The existence test goes to the wrapped manager, not to this class's existsSemanticType,
        // so it does not recurse back into the import. The type is imported only when that test is
        // false.
        if (! aliasManager.existsSemanticType(typeName))
            connection.importSemanticType(typeName);
    }
}
