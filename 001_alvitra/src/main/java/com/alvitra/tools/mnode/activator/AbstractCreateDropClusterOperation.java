package com.alvitra.tools.mnode.activator;

import com.alvitra.omf.java.Utils;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.Modifier;

import java.util.Map;

/**
 * Abstract super class for creating and dropping cluster operations.
 * 
 *
 */
abstract class AbstractCreateDropClusterOperation extends AbstractStartStopMnodeOperation
{
	/**
	 * Seconds, matching the timeout description below; must stay at or above the 10-second minimum
	 * of the TIMEOUT modifier.
	 */
	static final long DEFAULT_TIMEOUT = 90;

	AbstractCreateDropClusterOperation(String operationName)
	{
		super(operationName);
		syntax.addTag(OperationTag.cluster);
	}

	@Override
	void doCompleteSyntax()
	{
		addOtherParameters();
		addTimeoutModifier(false);
		syntax.addModifier(new Modifier("RESTART MNODE", false));
	}

	void addOtherParameters()
	{
	}

	String getDescriptionEnd()
	{
		return "Task nodes must be previously stopped.\nAfter executing the command, the management node will be " +
				"stopped (or restarted).";
	}

	String getSyntaxDescriptionEnd()
	{
		return "  timeout <Timeout> - Wait time (in seconds) for shutdown or launch of the management node (separately " +
				"for each operation).\n" +
				"                      Default value is 90 seconds. Minimal possible value is 10 seconds.\n" +
				"  restart mnode     - Specifies if the management node must be restarted after shutdown.";
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout)
			throws Exception
	{
		// Runs synchronously before the request so a running task node aborts the command before
		// the management node is touched.
		checkTnodes(callable.getNodeName(), (AbstractMFSession)session);

		raiseSLMessage("\n\n" + getPreRequestMessage(), session);

		// The request is sent and awaited on the caller thread; only afterwards is the management
		// node stopped on a background thread by doInvoke.
		callable.invokeMNodeRequest(getRequestId(), new Activator.CommandData(callable.getNodeName(),
		                                             session, getRequestData((Definition)statement)), timeout);

		raiseSLMessage(" OK\n", session);

		doInvoke(statement, session);

		return new PseudoSLResponse();
	}

	/**
	 * Returns message shown before the request is sent to management node. 
	 * 
	 * @return message shown before the request is sent to management node. 
	 */
	abstract String getPreRequestMessage();
	
	/**
	 * Returns id of request be sent to management node.
	 * 
	 * @return id of request be sent to management node. 
	 */
	abstract int getRequestId();
	
	/**
	 * Returns data of request be sent to management node.
	 * 
	 * @return data of request be sent to management node. 
	 */
	abstract Object getRequestData(Definition definition);
	
	/**
	 * Stops management node and restarts it if required.
	 *
	 * @param statement		operation statement.
	 * @param session		initiating session.
	 */
    @Override
	void doOperation(SLStatement statement, MFSession session)
			throws Exception
	{
		// Stop management node
		doOperation(statement, session, "Shutting down management node",
				() -> StopMnodeOperation.doOperation((Activator) callable, statement));

		if (((Definition)statement).restartMnode)
		{
			// Short pause between shutdown and launch; the unit is whatever Utils.sleep uses.
			Utils.sleep(100);
			doOperation(statement, session, "Launching management node",
					() -> StartMnodeOperation.doOperation((Activator) callable, statement));
		}
	}

	@Override
	String getThreadDescription()
	{
		return "Stops (or restarts) the management node.";
	}

	static class Definition extends AbstractDefinition
	{
		String clusterName;
		boolean restartMnode;
		String description;
		Map<String,String> properties;

		Definition(String operationName, String clusterName, long timeout, boolean restartMnode)
		{
			this(operationName, clusterName, null, null, timeout, restartMnode);
		}

		Definition(String operationName, String clusterName,
		           String description, Map<String,String> properties,
		           long timeout, boolean restartMnode)
		{
			// Cluster definitions never use force.
			super(operationName, timeout, false);
			this.clusterName = clusterName;
			this.description = description;
			this.properties = properties;
			this.restartMnode = restartMnode;
		}
	}
}
