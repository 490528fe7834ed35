/*
 * Defines a DSL command that runs a sysplex-wide synchronization of the dropbox table by hand.
 * convertDslToSl ignores the parsed statement and returns an empty Definition. invoke refuses to
 * run unless the runtime's role is MANAGEMENT_NODE, then starts the synchronization through the
 * dropbox table manager and returns an empty SLResponse.
 */
package com.alvitra.tools.mnode;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractDropBoxOperation;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class SyncDropBoxTableOperation extends AbstractDropBoxOperation<MNodeRuntimeContext> {
	public static final String NAME = "sync dropbox table";

	public SyncDropBoxTableOperation() {
		createDSLSyntax(NAME);
		syntax.setAction(NAME);
		syntax.setDescription("Manual synchronization of dropbox table. Should be run on MNode only.");
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		return new Definition();
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		if (getRuntimeContext().getNodeRole() != FabricNodeRole.MANAGEMENT_NODE) {
			throw new Exception("This operation should be run on MNode.");
		}

		getRuntimeContext().getDropBoxManagerRemote().getDropBoxTableManager().synchronizeDropBoxesTableOverSysplex();
		
		SLResponse result = new SLResponse();
		return result;
	}

	public static class Definition extends AbstractSLStatement {

		public Definition() {
			super(NAME);
		}
	}
}
