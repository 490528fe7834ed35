/*
 * Revokes a dropbox grant from within a dropbox connection, reusing the shared grant/revoke
 * operation but taking the dropbox name and its node name from callable instead of from the
 * statement.
 */
package com.alvitra.sef.dropbox.dsl;

import com.alvitra.runtime.mf.operation.dropbox.AbstractGrantRevokeDropBoxOperation;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.slex.lang.DSLStatement;

public class RevokeDropBoxInConnectionOperation
	extends AbstractGrantRevokeDropBoxOperation<DropBoxConnectionService> {

	public RevokeDropBoxInConnectionOperation() {
		super(true, false);
	}

	@Override
	protected String getParameterName(DSLStatement statement) {
		return callable.getDropBoxName();
	}

	@Override
	protected String getParameterNodeName(DSLStatement statement) {
		return callable.getDropBoxAccessor().getDropBox().getNodeName();
	}
}
