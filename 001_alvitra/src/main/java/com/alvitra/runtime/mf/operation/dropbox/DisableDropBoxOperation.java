/*
 * Implements the command that disables a named drop box. invoke hands the parsed statement to the
 * inherited invokeDropBox. The invokeRemote override rewraps the statement in a Definition and
 * passes it on with the target node name. invokeLocal does the work: it looks the box up, requires
 * FULL access for the session owner and then asks the manager to disable it by name.
 */
package com.alvitra.runtime.mf.operation.dropbox;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractDropBoxOperation;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxAccessControlOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class DisableDropBoxOperation extends AbstractDropBoxOperation<RuntimeContext> {

	public static final String NAME = "disable dropbox";

	public DisableDropBoxOperation() {
		createDSLSyntax(NAME);

		syntax.setAction("DISABLE DROPBOX");

		addNameAtNodeNameParameter(new AbstractDescribeDropBoxOperation.DropBoxNameAdviser(false));

		syntax.setDescription("Disables specified drop box.");
	}

	public static class Definition extends AbstractSLStatement {
		private DSLStatement statement;

		public Definition(DSLStatement statement) {
			super(NAME);
			this.statement = statement;
		}
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
		return new Definition(dslStatement);
	}

	@Override
	public SLResponse invoke(SLStatement slStatement, MFSession mfSession, long queryExecutionId) throws Exception {
		// The Definition is unwrapped here because the base class works on the raw DSLStatement.
		return invokeDropBox(((Definition) slStatement).statement, mfSession, queryExecutionId);
	}

	@Override
	protected SLResponse invokeRemote(DSLStatement dslStatement, MFSession mfSession, long queryExecutionId,
			String dropBoxName, String nodeName) throws Exception {
		// A fresh Definition is built so the statement passed on has the same form convertDslToSl
		// produces.
		return invokeRemote(new Definition(dslStatement), mfSession, queryExecutionId, nodeName);
	}

	@Override
	protected SLResponse invokeLocal(DSLStatement dslStatement, MFSession mfSession, long queryExecutionId,
			String dropBoxName) throws Exception {
		DropBox dropBox = callable.getDropBoxManagerRemote().lookupDropBox(dropBoxName);
		// A missing box fails here, before any access check is made.
		if (dropBox == null) {
			throw new Exception("DropBox '" + dropBoxName + "' doesn't exist.");
		}

		// The disable call is reached only after this check returns, so FULL access is needed to
		// change the box's state.
		DropBoxUtils.checkUserAccess(dropBox, mfSession.getOwnerName(), DropBoxAccessControlOperation.FULL);

		callable.getDropBoxManagerRemote().disable(dropBox.getName());

		return new SLResponse();
	}
}
