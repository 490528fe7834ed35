/*
 * Static helpers that register type aliases on an AliasManager. The first two helpers delegate to
 * SerializerUtils, and the others build SemanticType entries for HTTP classes.
 */
package com.alvitra.cli.http;

import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.serializer.AliasManager;
import com.alvitra.omf.serializer.SerializerUtils;
import com.alvitra.repository.types.SemanticType;

public class HTTPClientUtils {

    public static void addJavaAliases(AliasManager aliasManager) throws FactoryManagerException {
        SerializerUtils.addSysAliases(aliasManager);
    }

    public static void addSysTypeAliases(AliasManager aliasManager) throws FactoryManagerException {
        SerializerUtils.addSysTypeAliases(aliasManager);
    }

    /**
     * Uses the server-side constraint implementation class names as aliases pointing at the local
     * HTTP constraint classes, so that each of those names maps to a client class.
     */
    public static void realiasHttpAliases(AliasManager aliasManager) throws FactoryManagerException {
        String httpDomainConstraintClassName = "com.alvitra.sef.dispatcher.FabricDomainConstraintImpl";
        addAlias(httpDomainConstraintClassName, HTTPDomainConstraint.class, aliasManager);
        String httpRangeConstraintClassName = "com.alvitra.sef.dispatcher.FabricRangeConstraintImpl";
        addAlias(httpRangeConstraintClassName, HTTPRangeConstraint.class, aliasManager);
    }

    /**
     * If the alias is already registered, the manager is cast to HTTPClientAliasManager to rebind
     * it, so in that case the manager passed in must be of that class. Otherwise the alias is
     * created fresh.
     */
    protected static void realias(final String alias, Class type, AliasManager aliasManager) throws FactoryManagerException {
        if (aliasManager.isAliased(alias)) {
            ((HTTPClientAliasManager)aliasManager).realiasType(alias, type);
        } else {
            aliasManager.alias(alias, type);
        }
    }

    protected static void addAlias(Class<?> clazz, AliasManager aliasManager) throws FactoryManagerException {
        // The alias is the class's simple name; for example, HTTPDomainConstraint.class is
        // registered as "HTTPDomainConstraint".
        addAlias(clazz.getSimpleName(), clazz, aliasManager);
    }

    protected static void addAlias(String alias, Class js, AliasManager aliasManager) throws FactoryManagerException {
        // Registers a SemanticType built from the alias and the class's fully qualified name.
        aliasManager.alias(new SemanticType(alias, js.getName()));
    }
}
