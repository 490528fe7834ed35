/*
 * Grant command taken wholly from the shared grant/revoke base class, passing flags false and
 * true.
 */
package com.alvitra.runtime.mf.operation.dropbox;

import com.alvitra.runtime.RuntimeContext;

public class GrantDropBoxOperation extends AbstractGrantRevokeDropBoxOperation<RuntimeContext> {
	
	public GrantDropBoxOperation() {
		super(false, true);
	}
}
