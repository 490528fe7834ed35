/*
 * Shows the trace log of either the current node or a named managed node. convertDslToSl checks
 * the syntax and builds a Definition with the optional node name plus the FULL, direction and
 * line-count options. getLogFile uses that name to choose the file: with no name the base class
 * decides, otherwise the managed node's configured log path is resolved.
 */
package com.alvitra.tools.mnode;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.io.File;

/**
 * Displays managed nodes trace file.
 */
public class ShowLogOperation extends com.alvitra.runtime.mf.operation.trace.log.ShowLogOperation<MNodeRuntimeContext> {

	public ShowLogOperation() {
		super(true);
	}

	@Override
	protected void createDSLSyntax(String name) {
		super.createDSLSyntax(name);
		this.syntax.addTag(OperationTag.mnode);
	}
	
	@Override
	protected void addNodeModifier() {
		// Declares "AT <NodeName>", also accepted as "@", as the way to target a managed node
		// instead of the current one.
		syntax.addModifier(new Modifier("AT", false).setAlias("@")
			.addParameter(new IdentifierParameter("NodeName")).setSyntaxHintSpace());
	}

	@Override
	protected String doGetNodeDescription() {
		return
			"SHOW LOG               - Shows the log file from the current node.\n" +
				"SHOW LOG AT <NodeName> - Shows the log file from the specified managed node.\n";
	}

	@Override
	protected String getNodeExample() {
		return "\nshow log at Node1";
	}
	
	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		checkSyntax(statement);
		// The node name is null when AT was not given, which getLogFile reads as the current node.
		return new Definition(
				statement.existsParameter("NodeName") ? statement.getParameter("NodeName").getValue() : null,
				statement.existsModifier("FULL"),
				getDirection(statement),
				getLines(statement));
	}
	
	@Override
	protected File getLogFile(com.alvitra.runtime.mf.operation.trace.log.ShowLogOperation.Definition definition) throws Exception {
		String nodeName = ((Definition) definition).nodeName;
		if (nodeName == null) {
			return super.getLogFile(definition);
		}
		ManagedNode node = callable.container.getManagedNodes().getNode(nodeName);
		if (node != null) {
			// Appends ".log" only when it is missing, so "trace" becomes "trace.log" and
			// "trace.log" stays unchanged.
			String logFilename = node.getLog().endsWith(".log") ? node.getLog() : node.getLog() + ".log";
			File logFile = new File(logFilename);
			// If the path does not exist as given (absolute, or relative to the process working
			// directory), it is resolved against the node directory; that second path is returned
			// even if it does not exist either.
			if (logFile.exists() == false) {
				logFile = new File(new File(node.getDir()), logFilename);
			}
			return logFile;
		}
		// An unknown node name ends with a plain Exception.
		throw new Exception("Node not found.");
	}
	
	static class Definition extends com.alvitra.runtime.mf.operation.trace.log.ShowLogOperation.Definition {
		/**
		 * Null means the log of the current node.
		 */
		private String nodeName;

		Definition(String nodeName, boolean full, Direction direction, int lines) {
			super(full, direction, lines);
			this.nodeName = nodeName;
		}
		
		String getNodeName() {
			return nodeName;
		}
	}

}
