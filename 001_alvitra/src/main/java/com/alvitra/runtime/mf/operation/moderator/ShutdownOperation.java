/*
 * Defines the "shutdown" command. invoke can run a checkpoint first and can store a new shutdown
 * timeout. It then shuts the node down, or on a management node shuts down everything or restarts.
 * The ALL/RESTART choice appears in the syntax only when the constructor gets mnode true, yet
 * invoke checks the node's role again at run time. invoke works in a fixed order: checkpoint, then
 * timeout, then the shutdown call.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractModeratorOperation;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.LongParameter;

/**
 * Operation: SHUTDOWN
 */
public class ShutdownOperation extends AbstractModeratorOperation {

	public static final String NAME = "shutdown";

	public ShutdownOperation(boolean mnode) {
		super(true, true);

		createDSLSyntax(NAME);

		syntax.setAction("SHUTDOWN");

		syntax.addModifier(new Modifier("CHECKPOINT", false));
		syntax.addModifier(new Modifier("WITH TIMEOUT", false).addParameter(new LongParameter("Timeout")));

		if (mnode) {
			// The choice values are the enum names, which lets convertDslToSl and the description
			// text use ShutdownMode names directly.
			syntax.addModifier(new ChoiceModifier(false).addPossibleValues(ShutdownMode.ALL.name(), ShutdownMode.RESTART.name()));
		}

		syntax.setDescription("Initiates shutdown of the node.");

		syntax.setSyntaxDescription("Optional parameters:\n\n" +
				"   checkpoint" +
				"             - Invokes SLANG command 'checkpoint' before shutdown of the node.\n" +
				"   with timeout" +
				" <Timeout> - Wait time (in seconds) for normal shutdown of the node.\n" +
				"                            If the timeout expires before shutdown completion, the node forcibly detaches from the sysplex.\n" +
				"                            Non-positive value means that forced detaching will not be used. Default is 10 seconds." +
				(mnode ?
				"\n   " + ShutdownMode.ALL.name().toLowerCase() +
				"                    - Shutdowns the associated Activator.\n" +
				"   " + ShutdownMode.RESTART.name().toLowerCase() + "                - Restarts the node after shutdown." : ""));
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
		// The timeout is null when the parameter is absent, and the mode is null when neither
		// choice was given. ALL is tested before RESTART.
		return new Definition(dslStatement.existsModifier("CHECKPOINT"),
				dslStatement.existsParameter("Timeout") ? Long.parseLong(dslStatement.getParameter("Timeout").getValue()) : null,
				dslStatement.existsModifier(ShutdownMode.ALL.name()) ? ShutdownMode.ALL :
						dslStatement.existsModifier(ShutdownMode.RESTART.name()) ? ShutdownMode.RESTART : null);
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		Definition definition = (Definition) statement;

		if (definition.checkpoint) {
			// Runs the "checkpoint" command through the lexicon processor with a fixed timeout of
			// 10000 before any shutdown call is made.
			callable.getLexiconProcessor().invoke("checkpoint", session, 10000);
		}

		if (definition.timeout != null) {
			// Written to the RuntimeContext singleton before the shutdown call; a null timeout
			// leaves the current setting as it is.
			RuntimeContext.getInstance().setShutdownTimeout(definition.timeout);
		}

		if (definition.shutdownMode != null) {
			// Rejects a mode on any node whose role is not MANAGEMENT_NODE, even when the
			// statement passed parsing.
			if (callable.getModerator().getFabricNode().getRole() != FabricNodeRole.MANAGEMENT_NODE)
				throw new Exception(definition.shutdownMode + " option is applicable for management nodes only.");
			if (definition.shutdownMode == ShutdownMode.ALL)
				callable.shutdownAll();
			else
				callable.restart();
		}
		else {
			// No mode given means an ordinary shutdown of this node.
			callable.shutdown();
		}

		return new SLResponse();
	}

	public enum ShutdownMode {
		ALL, RESTART
	}

	/**
	 * Nullable timeout and mode mean "not specified"; invoke tests both for null before acting on
	 * them.
	 */
	public static class Definition extends AbstractSLStatement {
		private boolean checkpoint;
		private Long timeout;
		private ShutdownMode shutdownMode;

		public Definition(boolean checkpoint, Long timeout, ShutdownMode shutdownMode) {
			super(NAME);
			this.checkpoint = checkpoint;
			this.timeout = timeout;
			this.shutdownMode = shutdownMode;
		}

		public boolean isCheckpoint() {
			return checkpoint;
		}

		public Long getTimeout() {
			return timeout;
		}

		public ShutdownMode getShutdownMode() {
			return shutdownMode;
		}
	}

}
