/*
 * Base for discovery module factories that adds no semantic types of its own and, on activation,
 * publishes the module into the fabric context as its discovery module.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.discovery.DiscoveryModule;
import com.alvitra.sef.mf.admin.module.Module;
import com.alvitra.sef.mf.admin.module.ModuleFactoryException;

public abstract class AbstractDiscoveryModuleFactory extends AbstractModuleFactory {

	protected AbstractDiscoveryModuleFactory(boolean hasSysRepository) {
		super(hasSysRepository);
	}

	@Override
	protected void init() throws ModuleFactoryException {
		super.init();
	}

	@Override
	protected void destroy() {
		super.destroy();
	}

	@Override
	protected void initSemanticTypes() throws ModuleFactoryException {
		// No additional Semantic Types added
	}

	@Override
	protected void onModuleActivation(Module module) {
		// The cast throws ClassCastException if the activated module is not a DiscoveryModule.
		getFabricContext().discoveryModule = (DiscoveryModule) module;
	}
}
