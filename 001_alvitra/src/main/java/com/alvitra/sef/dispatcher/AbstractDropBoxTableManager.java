/*
 * Spreads dropbox table changes across the sysplex through the runtime exchange in three ways: a
 * broadcast synchronization event, a synchronization request to one named node, or a join request
 * to the first management node linked to this node. Each path wraps the operation and items in a
 * new DropBoxTableSynchronizationData. open registers a hidden async consumer that passes detach
 * and disconnect moderator advisories to the subclass's onModeratorAdvisory. destroy drops that
 * consumer by the same name, so it pairs with a prior open.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.discovery.DirectoryTable;
import com.alvitra.sef.discovery.DiscoveryLink;
import com.alvitra.sef.dropbox.DropBoxTable;
import com.alvitra.sef.dropbox.DropBoxTableManager;
import com.alvitra.sef.moderator.FabricModeratorAdvisory;
import com.alvitra.sef.moderator.FabricNodeRole;

import java.util.List;

/**
 * This manager synchronizes dropbox table among all sysplex elements: either by sending event to all, or by sending
 * 'sync all' request to one, or it sends dropbox table joining items to one.
 */
public abstract class AbstractDropBoxTableManager
{
	/**
	 * Shared by open and destroy so the consumer that destroy drops is the one open created.
	 */
	protected static final String DROPBOX_MODERATOR_ADVISORY_LISTENER = "sys$DropBoxModeratorAdvisoryListener";
	private RuntimeContext context;

	protected AbstractDropBoxTableManager(RuntimeContext context)
	{
		this.context = context;
	}
	
	protected void sendDropBoxTableSynchronizationEventToSysplex(DropBoxTableManager.DropBoxTableOperation operation, List<DropBoxTable.DropBoxTableItem> items) throws Exception
	{
		DropBoxTableManager.DropBoxTableSynchronizationData data = new DropBoxTableManager.DropBoxTableSynchronizationData();
		data.operation = operation;
		data.items = items;
		context.exchange.invokeDropBoxTableSynchronizationEvent(data);
	}

	/**
	 * Returns null both when the node is unknown to the exchange and when it is not ready.
	 * Otherwise it returns the node's reply.
	 */
	protected Object sendDropBoxTableSynchronizationRequestToNode(String nodeName, DropBoxTableManager.DropBoxTableOperation operation, List<DropBoxTable.DropBoxTableItem> items)
		throws Exception
	{
		DropBoxTableManager.DropBoxTableSynchronizationData data = new DropBoxTableManager.DropBoxTableSynchronizationData();
		data.operation = operation;
		data.items = items;
		FabricNode node = context.exchange.getFabricNode(nodeName);
		if(node != null && node.isReady()) return context.exchange.invokeDropBoxTableSynchronizationRequest(node, data);
		return null;
	}

	protected boolean isFabricNodeAttached(String nodeName)
	{
		FabricNode node = context.exchange.getFabricNode(nodeName);
		return node != null && node.isReady();
	}

	/**
	 * Looks up this node in the discovery directory and walks its links in order. The first linked
	 * node whose fabric role is MANAGEMENT_NODE receives the request. Null is returned when this
	 * node is missing from the directory or no link leads to a management node.
	 */
	protected List<DropBoxTable.DropBoxTableItem> sendDropBoxItemJoinTableToMnode(DropBoxTableManager.DropBoxTableOperation operation, List<DropBoxTable.DropBoxTableItem> items) throws Exception
	{
		DropBoxTableManager.DropBoxTableSynchronizationData data = new DropBoxTableManager.DropBoxTableSynchronizationData();
		data.operation = operation;
		data.items = items;
		FabricNode mnode = null;
		DirectoryTable.Node node = context.getDiscoveryModule().getDirectoryTable().getNode(context.getName());
		if(node == null) return null;
		for(DiscoveryLink lnk : node.getLinks())
		{
			FabricNode nd = context.exchange.getFabricNode(lnk.getNodeName());
			if(nd != null && (nd.getRole() == FabricNodeRole.MANAGEMENT_NODE))
			{
				mnode = nd;
				break;
			}
		}
		if(mnode == null) return null;
		return context.exchange.invokeDropBoxItemJoinToMNodeRequest(mnode, data);
	}

	/**
	 * A dispatcher failure is only logged, so the manager keeps running without the advisory
	 * listener.
	 */
	protected void open()
	{
		try
		{
			// Creating hidden listener.
			context.dispatcher.createHiddenEventAsyncConsumer(DROPBOX_MODERATOR_ADVISORY_LISTENER, new FabricEventListener()
			{
				public void onEvent(ImmutableEventDatagram event) throws FabricEventException
				{
					// The selector admits only moderator advisories, which makes this cast hold.
					// Only the four detach and disconnect types reach the subclass.
					onModeratorAdvisory((FabricModeratorAdvisory) event);
				}
			}, "advisory.fabric.Moderator",
					"type='DETACHED_FROM_SYSPLEX' or type='DETACHED_FROM_SYSPLEX_FORCIBLY' or type = 'NODE_DISCONNECTED' or type = 'NODE_DISCONNECTED_FORCIBLY'").start();

		}
		catch(FabricEventDispatcherException e)
		{
			Trace.logException(this, e, true);
		}
	}
	
	protected void destroy()
	{
		context.dispatcher.dropSystemConsumer(DROPBOX_MODERATOR_ADVISORY_LISTENER);
	}

	protected abstract void onModeratorAdvisory(FabricModeratorAdvisory advisory);

	/**
	 * Delegates to the exchange's unsynchronized global counter.
	 */
	protected long nextGlobalCount()
	{
		return context.exchange.nextGlobalCountNotSync();
	}
}
