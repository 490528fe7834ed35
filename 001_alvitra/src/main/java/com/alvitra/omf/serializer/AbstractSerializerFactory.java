/*
 * Base for serializer factories that holds an OMF manager and an alias manager and finds semantic
 * types by full class name.
 */
package com.alvitra.omf.serializer;

import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sef.dispatcher.AbstractFabricContextFactory;
import com.alvitra.sef.dispatcher.AbstractOMFManager;

public abstract class AbstractSerializerFactory extends AbstractFabricContextFactory {
	
	protected transient AbstractOMFManager omfManager;
	
	protected transient ObjectMediationAliasManager aliasManager;
	
	protected AbstractSerializerFactory() {
	}
	
	protected AbstractSerializerFactory(AbstractOMFManager omfManager, ObjectMediationAliasManager aliasManager) {
		this.omfManager = omfManager;
		// With no alias manager supplied, one is built from the OMF manager.
		this.aliasManager = aliasManager != null ? aliasManager : new ObjectMediationAliasManager(omfManager);
	}
	
	protected SemanticType lookupSemanticClassFull(Class objectClass) {
		// Null when the no-argument constructor left the alias manager unset, or when no type
		// matches.
		return aliasManager != null ? aliasManager.doLookupSemanticClassFull(objectClass.getName()) : null;
	}

}
