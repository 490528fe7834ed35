/*
 * Runs an administrative command that forcibly kills the process of the current or a named fabric
 * node, and can restart a local management node. The constructor builds the command syntax, and
 * convertDslToSl turns a parsed statement into a Definition that carries the node name and restart
 * flag. invoke resolves the node and its process ID through lookupNodeAndPid and checks the
 * restart rules. For a remote node it kills at once through executeCommand; for the local node it
 * schedules the kill on a separate thread so a response can be returned first. Subclasses can hook
 * onRestartNode and onKillNode.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.sef.utils.Utils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

import java.util.List;
import java.util.stream.Collectors;

/** Represents KILL [NODE] operation.
 */
public class KillNodeOperation<T extends RuntimeContext> extends AbstractOperation<T> {
	public static final String NAME = "kill node";

	public static class Definition extends AbstractSLStatement {
		/**
		 * Null selects the current node, because lookupNode falls back to the moderator's own
		 * fabric node.
		 */
		private String nodeName;
		private boolean restart;

		public Definition(String nodeName, boolean restart) {
			super(KillNodeOperation.NAME);
			this.nodeName = nodeName;
			this.restart = restart;
		}

		public String getNodeName() {
			return nodeName;
		}

		public boolean isRestart() {
			return restart;
		}
	}

	/**
	 * With mnode set, RESTART and a NodeName are offered as alternatives inside one
	 * ChoiceModifier. Otherwise NodeName is an optional action parameter and no RESTART modifier
	 * is registered.
	 */
	public KillNodeOperation(boolean mnode) {
		super(true, true);
		createDSLSyntax(NAME);
		syntax.setAction("KILL NODE");
		if (mnode) {
			syntax.addModifier((AbstractModifier) new ChoiceModifier(false).setSyntaxHint(SyntaxHint.SPACE)
								  .addModifier(new Modifier("RESTART")).addModifier((AbstractModifier) new Modifier().addParameter(new IdentifierParameter("NodeName"))));
		}
		else {
			syntax.addActionParameter((SyntaxParameter) new IdentifierParameter("NodeName").setRequired(false));
		}
		syntax.setDescription("Forcibly kills the specified node.\nThis operation is Platform-specific and may be unavailable in some environments.");
		syntax.setSyntaxDescription("kill node            - Kills the current node.\n" +
				   					"kill node <NodeName> - Kills the specified node." +
				   					(mnode ? "\nkill node restart    - Kills the current node and then restarts it." : ""));
		syntax.addCompletionCommand("list nodes");
		syntax.addTag(OperationTag.moderator);
	}

	@Override
	protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
		// Suggests the names of every fabric node the moderator lists, so completion matches the
		// accepted NodeName values.
		completions.addAll(callable.getModerator().listFabricNodes().stream().collect(Collectors.toList()));
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement injoin) throws ParsingException {
		// A missing NodeName yields a null name here, which makes the current node the target;
		// restart is true only when the RESTART keyword was parsed.
		return new Definition(injoin.getParameter("NodeName").getValue(), injoin.existsModifier("RESTART"));
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		Definition definition = (Definition)statement;
		Pair<FabricNodeReference, Integer> nodeAndPid = lookupNodeAndPid(definition.nodeName);
		int pid = nodeAndPid.second.intValue();
		// -1 means the node reports no process ID, so nothing is killed.
		if (pid == -1) {
			return new SLResponse("Process ID is not available.", false);
		}
		FabricNodeReference node = nodeAndPid.first;
		// Restart is accepted only for a local management node. For example, "kill node restart"
		// issued on a local management node passes both checks and reaches the threaded kill
		// below.
		if ((node != null) && (definition.restart)) {
			if (node.getRole() != FabricNodeRole.MANAGEMENT_NODE) {
				return new SLResponse("Restart option is applicable for management nodes only.", false);
			}
			if (!node.isLocal()) {
				return new SLResponse("Restart option is applicable for local node only.", false);
			}
		}
		// Killing the local node would end this very process, so the kill runs after a 500 ms
		// delay on its own thread. The caller immediately gets an empty success response, and the
		// delayed executeCommand result is discarded.
		if ((node != null) && node.isLocal()) {
			// Running kill as a separate thread to generate SLResponse in the caller.
			FabricThreadManager.getInstance().createThread("EXCH:Kill.Node", "Kills the node '" + node.getName() + "'.", () -> {
				Utils.sleep(500);
				if (definition.restart) {
					onRestartNode();
				}
				executeCommand(definition.nodeName, pid);
			}).start();
			return  new SLResponse();
		}
		return executeCommand(definition.nodeName, pid);
	}

	/**
	 * Throws FabricException when the name resolves to no node, so invoke only ever sees a
	 * non-null node.
	 */
	protected Pair<FabricNodeReference, Integer> lookupNodeAndPid(String nodeName) throws Exception {
		FabricNodeReference node = lookupNode(nodeName);
		if (node == null) {
			throw new FabricException("Node not found.");
		}
		return new Pair<FabricNodeReference, Integer>(node, node.getProcessID());
	}

	protected FabricNodeReference lookupNode(String nodeName) {
		return (nodeName == null) ? callable.getModerator().getFabricNode() : callable.getModerator().lookupFabricNode(nodeName);
	}

	protected void onRestartNode() {
		// Override to do some action before the node is killed for restart.
	}

	/**
	 * Any exception from killing the process or from onKillNode is caught and returned as a
	 * failure response whose text includes the exception, instead of propagating to the caller.
	 */
	private SLResponse executeCommand(String nodeName, int pid) {
		try {
			Utils.killProcess(pid);
			onKillNode(nodeName);
			return new SLResponse();
		}
		catch(Exception e) {
			return new SLResponse("Operation failed: " + e.toString(), false);
		}
	}

	protected void onKillNode(String nodeName) {
		//Override to do some action on node kill.
	}
}
