/*
 * Creates ReferencePathManager instances tied to the fabric context given at construction, through
 * InternalUtils.createProtectedObject with constructor types FabricContext and AliasManager.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.omf.serializer.AliasManager;
import com.alvitra.sdo.mf.admin.SDRManagerFactory;
import com.alvitra.sdo.sdrpath.ReferencePathManager;
import com.alvitra.sef.mf.admin.FabricContext;

class SDRManagerFactoryImpl implements SDRManagerFactory {

	private FabricContext context;
	
	protected SDRManagerFactoryImpl(FabricContext context) {
		this.context = context;
	}
	
	public ReferencePathManager createManager() {
		// Uses the context's own alias manager, so the context must be an AbstractFabricContext or
		// the cast fails.
		return createManager(((AbstractFabricContext)context).omfManager.aliasManager);
	}
	
	public ReferencePathManager createManager(AliasManager aliasManager) {
		return (ReferencePathManager)InternalUtils.createProtectedObject(ReferencePathManager.class, new Class[]{ FabricContext.class, AliasManager.class }, context, aliasManager);
	}
}
