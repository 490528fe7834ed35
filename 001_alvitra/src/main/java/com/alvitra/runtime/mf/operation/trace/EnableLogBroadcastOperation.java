/*
 * Defines the "enable log broadcast" command: the parsed ComponentName value becomes a Definition,
 * and invoke hands it to the inherited doInvoke with the flag true.
 */
package com.alvitra.runtime.mf.operation.trace;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class EnableLogBroadcastOperation extends AbstractLogBroadcastOperation {

	public static final String NAME = "enable log broadcast";
	
	public EnableLogBroadcastOperation() {
		super(NAME, "Enables");
	}

	public static class Definition extends AbstractDefinition {

		public Definition(String componentName) {
			super(NAME, componentName);
		}

		@Override
		public String getComponent() {
			return super.getComponent();
		}
	}
	
	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
		return new Definition(dsl.getParameter("ComponentName").getValue());
	}

	@Override
	public SLResponse invoke(SLStatement request, MFSession session, long lockTimeout) throws Exception {
		// The request built by convertDslToSl is passed on unchanged; session and lockTimeout are
		// not used here.
		return doInvoke(request, true);
	}

}
