/*
 * Restarts one managed node, or every running one, by running the stop operation and then the
 * start operation through the lexicon processor. It takes separate stop and start timeouts. If
 * both run, the messages from the two steps are merged into the start step's response. The
 * per-node hook of the base class does nothing, because all the work happens in invoke.
 */
package com.alvitra.tools.mnode;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.LongParameter;

import java.util.ArrayList;
import java.util.List;

public class RestartManagedNodeOperation extends AbstractStartStopNodeOperation {

	private static final String NAME = "restart managed node";

	public RestartManagedNodeOperation() {
		super(NAME, 
			"restart managed node <NodeName> - Restarts the specified managed node.\n" + 
			"restart managed node all        - Restarts all running managed nodes.\n" +
			"\nOptional parameters:\n" +
			"   stop timeout  - Wait time (in seconds) for shutdown of a node, default is 20 seconds.\n" +
			"   start timeout - Wait time (in seconds) for start-up of a node, default is 180 seconds.\n" +
			"   with wait     - Executes this operation in blocking mode (until completion or timeout expiration).\n" +
			"   admin         - Initializes and starts an administrative HTTP acceptor with an automatically assigned port.\n" +
			"   admin &lt;Port&gt;  - Initializes and starts an administrative HTTP acceptor with the specified port."
		);
		// Adds the admin option described in the help text above.
		addAdminModifier();
	}

	@Override
	protected void addTimeoutModifier() {
		syntax.addModifier(new Modifier("STOP TIMEOUT", false).addParameter(new LongParameter("StopTimeout")));
		syntax.addModifier(new Modifier("START TIMEOUT", false).addParameter(new LongParameter("StartTimeout")));
	}

	@Override
	protected void setExamples(String operationName) {
		syntax.setExamples(
			operationName + " ExampleNode\n" +
			operationName + " all\n" + 
			operationName + " ExampleNode stop timeout 10\n" + 
			operationName + " ExampleNode stop timeout 10 start timeout 60\n" +
			operationName + " ExampleNode with wait\n" + 
			operationName + " ExampleNode stop timeout 10 start timeout 60 with wait"
		);		
	}

	@Override
	protected void setTimeout(DSLStatement dslStatement, AbstractDefinition definition) {
		// The stop timeout goes into the inherited timeout field and the start timeout into
		// startTimeout. For example, "stop timeout 10 start timeout 60" gives 10 and 60; an option
		// left out keeps the field's current value.
		if (dslStatement.existsParameter("StopTimeout"))
			definition.timeout = Integer.parseInt(dslStatement.getParameter("StopTimeout").getValue());
		if (dslStatement.existsParameter("StartTimeout"))
			((Definition) definition).startTimeout = Integer.parseInt(dslStatement.getParameter("StartTimeout").getValue());
	}
	
	@Override
	public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
		// inProgress is shared state of the base class; a restart is refused while another managed
		// node operation is running.
		if (inProgress)
			return new SLResponse("Operation with managed nodes is already in progress.", false);
		Definition definition = (Definition) slStatement;
		SLResponse stopResponse = callable.getLexiconProcessor()
				.invoke(new StopManagedNodeOperation.Definition(definition, true), session, timeout);
		// If the stop step fails, start is never attempted and the stop response is returned as it
		// is.
		if (! stopResponse.isOK())
			return stopResponse;
		SLResponse startResponse = callable.getLexiconProcessor()
				.invoke(new StartManagedNodeOperation.Definition(definition, definition.startTimeout), session, timeout);
		// Stop messages come first, then start messages; for example, one stop message and two
		// start messages give three in that order. The start response's messages are replaced only
		// when the merged list is non-empty.
		List<String> allMessages = new ArrayList<String>();
		if (stopResponse.getMessages() != null)
			allMessages.addAll(stopResponse.getMessages());
		if (startResponse.getMessages() != null)
			allMessages.addAll(startResponse.getMessages());
		if (! allMessages.isEmpty())
			startResponse.setMessages(allMessages);
		return startResponse;
	}

	@Override
	protected boolean isOperationAllowed(ManagedNode node) {
		return node.isRunning();
	}

	@Override
	protected void doOperation(ManagedNode node, AbstractDefinition definition, MFSession session) throws Exception {}

	@Override
	protected AbstractDefinition createDefinition(String nodeName) {
		return new Definition(nodeName);
	}

	@Override
	protected AbstractDefinition createDefinition(boolean isAll) {
		return new Definition(isAll);
	}

	/**
	 * Adds startTimeout to the start definition; an unset value stays at 0.
	 */
	private static class Definition extends AbstractStartNodeDefinition {

		int startTimeout;

		Definition(String nodeName) {
			super(NAME, nodeName);
		}

		Definition(boolean isAll) {
			super(NAME, isAll);
		}

		Definition(boolean isAll, boolean asyncWithWait) {
			super(NAME, isAll, asyncWithWait);
		}
	}
}
