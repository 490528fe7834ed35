/*
 * Chooses the client authentication module class. It loads the class named by the
 * alvitra.authentication.module.class system property through the system class loader chain. If
 * the property is unset, or the class is not found, it uses FabricAuthenticationModule and logs an
 * error in the not-found case. Activating a module stores it on the client context.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.sef.security.AuthenticationModule;
import com.alvitra.sef.security.AuthenticationModuleFactory;
import com.alvitra.sef.security.FabricAuthenticationModule;

class ClientAuthenticationModuleFactory extends AuthenticationModuleFactory {

	ClientAuthenticationModuleFactory() {
		super(false);
	}

	@Override
	protected Class getDefaultModuleClass() {
		String defaultModuleClassName = System.getProperty("alvitra.authentication.module.class");
		if (defaultModuleClassName != null) {
			try {
				return ClassUtils.loadClass(defaultModuleClassName, context.getSystemClassLoaderChain());
			}
			catch (ClassNotFoundException exc) {
				Trace.logError(this, "Authentication module class '" + defaultModuleClassName + "' not found. Default module class will be used.");
			}
		}
		return FabricAuthenticationModule.class;
	}

	@Override
	protected void onModuleActivation(com.alvitra.sef.mf.admin.module.Module newModule) {
		((AbstractClientContext) context).authenticationModule = (AuthenticationModule) newModule;
	}

}
