package com.alvitra.tools.mnode.activator;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.FabricException;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.tools.mnode.ManagedNode;

import java.util.Map;

/**
 * Abstract super class for any Activator operation.
 *
 */
abstract class AbstractActivatorOperation extends AbstractDSLOperation<Activator>
{
	@Override
	protected void createDSLSyntax(String name)
	{
		super.createDSLSyntax(name);
		syntax.addTag(OperationTag.activator);
	}

	void addAtDomainModifier()
	{
		syntax.addModifier(new AtNodeOrAtDomainModifier(false, true));
	}

	/**
	 * Invokes operation to Activator and via Activator to other nodes if operation is not local.
	 *
	 * @param localDefinition   command statement to be executed on local management node.
	 * @param session           initiating session.
	 * @param timeout           operation timeout.
	 * @return                  SLResponse with all result rowsets.
	 */
	SLResponse invoke(BroadcastDefinition localDefinition, MFSession session, long timeout) throws Exception
	{
		return invoke(null, localDefinition, session, timeout);
	}

	/**
	 * Invokes operation via Activator to node with specified name and waits for response if operation is not local.
	 *
	 * @param nodeName          name of node
	 * @param localDefinition   command to be executed on local management node.
	 * @param session           initiating session.
	 * @param timeout           operation timeout.
	 * @return                  SLResponse with all result rowsets.
	 */
	SLResponse invoke(String nodeName, BroadcastDefinition localDefinition, MFSession session, long timeout)
			throws Exception
	{
		// Preparation runs before the local check, so even a purely local definition gets
		// prepared; convertToLocal clears the prepare flag so forwarded copies never prepare
		// again.
		if (localDefinition.prepare)
			prepare(localDefinition, (AbstractMFSession)session, timeout);

		// Execute locally if don't need to execute anywhere else
		if (localDefinition.isLocal())
			return invokeLocal(localDefinition, (AbstractMFSession)session, timeout);

		SLResponse response;
		// A named target bypasses broadcast entirely: the operation runs on exactly one node,
		// either this management node or the named remote one.
		if (nodeName != null)
		{
			// Invoke on local management node
			if (nodeName.equals(callable.getNodeName()))
				return invokeLocal(localDefinition, (AbstractMFSession)session, timeout);

			// Invoke on remote node and return output
			return invokeRemote(nodeName, convertToLocal(localDefinition), (AbstractMFSession)session, timeout);
		}

		// Execute on local management node first
		{
			// The local response is computed before any broadcast so it can be merged with the
			// other nodes' results; a failure here throws and no broadcast is sent.
			response = invokeLocal(localDefinition, (AbstractMFSession)session, timeout);
		}

		// Broadcast if required
		if (localDefinition.isBroadcast())
			return invokeBroadcast(convertToLocal(localDefinition), (AbstractMFSession)session, timeout, callable.getNodeName(),
					response);

		// Non-broadcast, non-local definitions with no node name run only here; with the default
		// invokeLocal this is null.
		return response;
	}

	/**
	 * Any preparation for execution. Default implementation is empty.
	 * @param localDefinition   command to be executed on local management node.
	 * @param session           initiating session.
	 * @param timeout           operation timeout.
	 */
	void prepare(BroadcastDefinition localDefinition, AbstractMFSession session, long timeout) throws Exception
	{
	}

	/**
	 * Invokes local operation.
	 * <p>
	 * A default implementation returns null.
	 * @param localDefinition   local command to be executed.
	 * @param session           initiating session.
	 * @param timeout           operation timeout.
	 * @return                  SLResponse with all result rowsets.
	 */
	SLResponse invokeLocal(BroadcastDefinition localDefinition, AbstractMFSession session, long timeout) throws Exception
	{
		// Subclasses that can run locally must override this; callers receive null otherwise.
		return null;
	}

	/**
	 * Invokes remote operation on a cluster node.
	 * <p>
	 * A default implementation sends the command to the node via Activator.
	 * @param nodeName      name of remote node.
	 * @param clientCommand command to be executed.
	 * @param session       initiating session.
	 * @param timeout       operation timeout.
	 * @return              SLResponse with all result rowsets.
	 */
	protected SLResponse invokeRemote(String nodeName, SLStatement clientCommand, AbstractMFSession session, long timeout)
			throws Exception
	{
		Activator.CommandData commandData = new Activator.CommandData(nodeName, session, clientCommand);
		// The cast assumes the Activator returns an SLResponse for single-node commands.
		return (SLResponse)callable.invokeCommand(commandData, timeout);
	}

	/**
	 * Invokes operation on all other nodes via Activator and combines output with local operation response in single
	 * SLResponse object.
	 * <p>
	 * A default implementation simply sends Activator a local SLStatement object.
	 *
	 * @param localDefinition     local command to be executed (broadcast command).
	 * @param session           initiating session.
	 * @param timeout           operation timeout.
	 * @param centralNodeName   name of central node (where user is connected).
	 * @param response          local operation response.
	 * @return                  SLResponse with all result rowsets.
	 */
	SLResponse invokeBroadcast(BroadcastDefinition localDefinition, AbstractMFSession session, long timeout,
	                           String centralNodeName, SLResponse response)
			throws Exception
	{
		Map<String,Object> results = invokeBroadcastCommand(localDefinition, session, timeout);

		// results may be null when the Activator has no connection, and processBroadcastResponse
		// receives it as is.
		return processBroadcastResponse(centralNodeName, response, results);
	}

	/**
	 * Invokes broadcast command. Does nothing if Activator has no connection.
	 * <p>
	 * The following default implementation simply sends Activator a local SLStatement object.
	 *
	 * @param localDefinition   local command to be executed (broadcast command).
	 * @param session           initiating session.
	 * @param timeout           operation timeout.
	 * @return                  Map of SLResponse objects with all result rowsets for each node,
	 *                          or null if not connected.
	 */
	protected Map<String,Object> invokeBroadcastCommand(BroadcastDefinition localDefinition, AbstractMFSession session,
	                                                    long timeout)
			throws Exception
	{
		// Returns null rather than an empty map when there is no connection, so callers must check
		// for null.
		return callable.hasConnection() ? callable.invokeBroadcastCommand(
				new Activator.CommandData(session, localDefinition), timeout) : null;
	}

    @Override
    protected boolean useBroadcastResponse()
    {
        return true;
    }

	/**
	 * Converts specified definition to local information.
	 *
	 * @param definition    broadcast definition to convert.
	 * @return              converted definition.
	 */
	protected BroadcastDefinition convertToLocal(BroadcastDefinition definition)
	{
		// Mutates and returns the same instance, so receiving nodes see a local-only statement and
		// do not rebroadcast or re-prepare it.
		definition.broadcast = false;
		definition.prepare = false;
		definition.local = true;

		return definition;
	}

	/**
	 * Carries the routing flags that invoke() reads: local wins over everything, then a node name,
	 * then broadcast.
	 */
	abstract static class BroadcastDefinition extends AbstractSLStatement
	{
		protected boolean broadcast = false;
		protected boolean prepare = false;
		protected boolean local = false;

		BroadcastDefinition(String operationName, boolean broadcast)
		{
			super(operationName);
			this.broadcast = broadcast;
		}

		BroadcastDefinition(String operationName, boolean broadcast, boolean prepare)
		{
			super(operationName);
			this.broadcast = broadcast;
			this.prepare = prepare;
		}

		boolean isBroadcast()
		{
			return broadcast;
		}

		boolean isPrepare()
		{
			return prepare;
		}

		boolean isLocal()
		{
			return local;
		}
	}

	// Raising messages is delegated to Activator.

	protected void raiseOK(MFSession session)
	{
		raiseSLMessage(" OK", session);
	}

	@Override
	protected void raiseSLMessage(String message, MFSession session)
	{
		// Casting requires every session passed to these raise methods to be an
		// ActivatorMFSession; any other session type fails with ClassCastException.
		callable.raiseSLMessage(message, (ActivatorMFSession)session);
	}

	@Override
	protected void raiseSLMessageError(String message, MFSession session)
	{
		callable.raiseSLMessageError(message, (ActivatorMFSession)session);
	}

	@Override
	protected void raiseSLMessageError(Throwable t, MFSession session)
	{
		callable.raiseSLMessageError(t, (ActivatorMFSession)session);
	}

	void checkTnodes(String nodeName, AbstractMFSession session)
			throws Exception
	{
		raiseSLMessage("\nChecking task nodes...", session);

		// Request 8 is sent with a fixed 5000 ms timeout, independent of the operation timeout.
		SLResponse response = (SLResponse)callable.invokeMNodeRequest(8,
		                                                              new Activator.CommandData(nodeName, session, null),
		                                                              5000L);
		// A null rowset is treated as no task nodes, so the check passes.
		if (response.getRowSet() != null)
		{
			RowSet rowSet = response.getRowSet();
			rowSet.beforeFirst();
			// Column 2 is compared with the STOPPED state name; the first non-stopped row aborts
			// with an exception, and a null value there throws NullPointerException.
			while (rowSet.next())
				if (!rowSet.getString(2).equals(ManagedNode.State.STOPPED.name()))
					throw new FabricException("Not all task nodes are stopped.");
		}

		raiseOK(session);
	}
}
