/*
 * Abstract grantee manager. Constructing one registers it in the runtime context's exchange, and
 * subclasses handle security advisories.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.security.SecurityAdvisory;

public abstract class DataspaceGranteeManager {
	
	protected DataspaceGranteeManager(RuntimeContext context) {
		context.exchange.granteeManager = this;
	}
	
	protected abstract void onSecurityUpdate(SecurityAdvisory advisory);
}
