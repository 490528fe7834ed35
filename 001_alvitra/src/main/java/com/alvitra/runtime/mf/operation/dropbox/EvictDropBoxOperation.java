/*
 * Implements a command that evicts drop box items given as a block of lines, each naming a drop
 * box and the node it is at. Unlike the other drop box commands here, it overrides only invoke,
 * with no local and remote split. Each line goes to the table manager reached through
 * getDropBoxManagerRemote, together with the session owner's name.
 */
package com.alvitra.runtime.mf.operation.dropbox;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AtModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractDropBoxOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.RepeatableModifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.value.StatementBlockValue;
import com.alvitra.slex.lang.value.StatementValueList;

public class EvictDropBoxOperation extends AbstractDropBoxOperation<RuntimeContext> {

	public static final String NAME = "evict dropbox";

	public EvictDropBoxOperation() {
		createDSLSyntax(NAME);

		syntax.setAction("evict dropbox");
		// The block holds repeatable lines, each an identifier for the drop box name followed by
		// an AT modifier and an identifier for the node name.
		syntax.addModifier(
				new BlockModifier("")
						.setName("namesblock")
						.addModifier(
								new RepeatableModifier("itemrepeatable")
									.addModifier(
											new CompoundModifier("rejectitem")
												.addParameter(new IdentifierParameter("dropBoxName"))
												.addModifier(
														new CompoundModifier("AT_NODE_COMP")
															.addModifier(new AtModifier("AT_NODE"))
																.addParameter(new IdentifierParameter("nodeName"))))));

		syntax.setDescription("Eviction of orphan items, removes these items from dropboxes table and mark them as " +
				"EVICTED on owner node.");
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
		// The statement stays in its DSL form; values are read from it by the parameter and block
		// names declared in the constructor.
		DSLStatement dslStatement = ((Definition) slStatement).statement;

		StatementBlockValue block = dslStatement.getBlock("namesblock");

		// Lines are processed in order. An exception from one line ends the loop, so earlier
		// evictions stay done and later lines are not attempted.
		for (StatementValueList line : block.getLines()) {
			String dropBoxName = line.getParameter("dropBoxName").getValue();
			String dropBoxNodeName = line.getParameter("nodeName").getValue();
			// Each call gets the box name, its node name and the session owner's name.
			callable.getDropBoxManagerRemote().getDropBoxTableManager()
					.evictDropBoxItem(dropBoxName, dropBoxNodeName, mfSession.getOwnerName());

		}

		return new SLResponse();
	}
}
