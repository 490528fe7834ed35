/*
 * Chooses the client discovery module class from the alvitra.discovery.module.class system
 * property. It falls back to ClientDiscoveryModule if the property is unset, or, with a logged
 * error, if the class cannot be loaded.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.sef.discovery.ClientDiscoveryModule;
import com.alvitra.sef.discovery.DiscoveryModuleFactory;

import java.util.Map;

class ClientDiscoveryModuleFactory extends DiscoveryModuleFactory {

	ClientDiscoveryModuleFactory() {
		super(false);
	}

	@Override
	protected Class getDefaultModuleClass() {
		String defaultModuleClassName = System.getProperty("alvitra.discovery.module.class");
		if (defaultModuleClassName != null) {
			try {
				return ClassUtils.loadClass(defaultModuleClassName, context.getSystemClassLoaderChain());
			}
			catch (ClassNotFoundException exc) {
				Trace.logError(this, "Discovery module class '" + defaultModuleClassName + "' not found. Default module class will be used.");
			}
		}
		return ClientDiscoveryModule.class;
	}

	@Override
	protected Map<String, String> getDefaultModuleParameters() {
		// Starts from the base defaults, then sets multicastEnabled to "true" and
		// multicastWaitingTime to "3", overwriting any base values for those keys.
		Map<String, String> res = super.getDefaultModuleParameters();
		res.put("multicastEnabled", Boolean.toString(true));
		res.put("multicastWaitingTime", Long.toString(3));
		return res;
	}
}
