/*
 * Registers DSL classes with an alias manager so that a short name maps to a class. For example,
 * DSLStatementSyntax is registered under its simple class name, which maps to its fully qualified
 * class name.
 */
package com.alvitra.slex.lang;

import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.serializer.AliasManager;
import com.alvitra.repository.types.SemanticType;

public class DSLUtils {


	public static void addDSLAliases(AliasManager  aliasManager) throws FactoryManagerException {
		addAlias(DSLStatementSyntax.class, aliasManager);
	}
	
	protected static void addAlias(Class<?> cls, AliasManager  aliasManager) throws FactoryManagerException {
		addAlias(cls.getSimpleName(), cls, aliasManager);
	}

	protected static void addAlias(String alias, Class<?> cls, AliasManager  aliasManager) throws FactoryManagerException {
		aliasManager.alias(new SemanticType(alias, cls.getName()));
	}
}
