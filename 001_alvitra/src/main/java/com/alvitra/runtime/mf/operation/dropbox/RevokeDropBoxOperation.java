/*
 * A revoke command built on the shared grant/revoke base, passing false for both constructor
 * flags.
 */
package com.alvitra.runtime.mf.operation.dropbox;

import com.alvitra.runtime.RuntimeContext;

public class RevokeDropBoxOperation extends AbstractGrantRevokeDropBoxOperation<RuntimeContext>
{
	public RevokeDropBoxOperation()
	{
		super(false, false);
	}
}
