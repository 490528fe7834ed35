/*
 * Adapts the discovery module to a runtime node, whose context name serves as its multicast id and
 * selects its links from the composite directory table. Parameters are macro-expanded, and
 * acceptor addresses added or removed at runtime are kept in a set guarded by its own monitor.
 * When another peer sends a multicast request, it replies with the directory's node map,
 * optionally extended with those acceptors. Each directory table update rewrites the table.
 */
package com.alvitra.sef.discovery;

import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.sef.mf.admin.module.ModuleException;
import com.alvitra.sef.network.LinkAddress;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Discovery module for runtime managers
 *
 */

public class RuntimeDiscoveryModule extends AbstractDiscoveryModule
{
	boolean multicastUseAcceptors = false;
	final Set<DiscoveryLink> acceptorLinks = new HashSet<DiscoveryLink>(); 
	
	
	@Override
	public void init(FabricContext context, Map<String,String> paramSet) throws ModuleException
	{
		// Created before super.init because the overridden parseParameters and resolveParameter
		// dereference it.
		macroProcessor = new MacroProcessor();
		super.init(context, paramSet);
	}

	@Override
	protected void parseParameters(Map<String, String> paramSet)
	{
		super.parseParameters(paramSet);
		if (paramSet != null)
		{
			if (paramSet.containsKey("multicastUseAcceptors"))
				multicastUseAcceptors = Boolean.parseBoolean(paramSet.get("multicastUseAcceptors"));
		}
		
		// Runs after super.parseParameters so the values the base class read are the ones
		// expanded.
		fabricDirectory = macroProcessor.process(fabricDirectory);
		multicastAddress = macroProcessor.process(multicastAddress);
		
	}

	@Override
	public void setParameter(String name, String parameter) throws ModuleException
	{
		if (name.equalsIgnoreCase("multicastUseAcceptors"))
			multicastUseAcceptors = Boolean.parseBoolean(parameter);
		else
			super.setParameter(name, parameter);
	}

	@Override
	String resolveParameter(String param)
	{
		return macroProcessor.process(param);
	}
	
	@Override
	public void onDirectoryTableUpdate()
	{
		writeDirectoryTable();
	}
	
	public String getFabricDirectory()
	{
		try
		{
			// Null or empty directory yields null, as does any failure while canonicalizing the
			// path.
			return (fabricDirectory == null || fabricDirectory.isEmpty()) ? null : new File(fabricDirectory).getCanonicalPath();
		}
		catch( Exception ee)
		{
			return null;
		}
	}
	
	private String getNodeName()
	{
		return ((RuntimeContext)context).getName(); 
	}
	
	public void addAcceptor(LinkAddress acceptor)
	{
		synchronized (acceptorLinks)
		{
			acceptorLinks.add(new DiscoveryLink(((RuntimeContext)context).getName(), acceptor.toString())); 
		}
	}
	
	public void removeAcceptor(LinkAddress acceptor)
	{
		synchronized (acceptorLinks)
		{
			// Removal finds the entry only through a link built from the same node name and
			// address string as in addAcceptor.
			acceptorLinks.remove(new DiscoveryLink(((RuntimeContext)context).getName(), acceptor.toString()));
		}
	}

	@Override
	List<DiscoveryLink> getDiscoveryResult()
	{
		DirectoryTable.Node resultNode = compositeDirectoryTable.getNode(getNodeName());
		// An unknown node gives an empty list, never null.
		return resultNode != null ? resultNode.getLinks() : new ArrayList<DiscoveryLink>();
	}

	@Override
	byte[] makeMulticastUniqueId()
	{
		// Bytes of the node name; processRequest compares incoming ids with this value to skip its
		// own requests.
		return getNodeName().getBytes();
	}
	
	private static byte RUNTIME_REQUESTER = 0;
	
	@Override
	byte getRequesterType()
	{
		return RUNTIME_REQUESTER;
	}
	
	@Override
	void processRequest(ByteBuffer buffer) throws Exception
	{		
		// Request layout is one requester-type byte followed by the sender's unique id filling the
		// rest of the buffer.
		byte requesterType = buffer.get();
		byte[] requestUniqueId = new byte[buffer.remaining()];
		buffer.get(requestUniqueId);

		if (!Arrays.equals(multicastUniqueId, requestUniqueId))
		{
			// Handle runtime and console differently 
			Map<String,DirectoryTable.Node> nodeMap = directoryTable.getNodeMap();
			
			// Runtime requesters get the acceptors under their own node name; any other requester
			// type gets them under the empty name.
			if (multicastUseAcceptors)
				addAcceptorsToResponse(requesterType == RUNTIME_REQUESTER ? new String(requestUniqueId) : "", nodeMap);

			
			multicastConnection.send(createResponse(nodeMap));
		}
	}

	
	/**
	 * Add acceptors to response node
	 */
	private void addAcceptorsToResponse(String nodeName, Map<String,DirectoryTable.Node> nodeMap)
	{
		DirectoryTable.Node node = nodeMap.get(nodeName);
		// Missing node is created and stored so the acceptor links have somewhere to go.
		if (node == null)
		{
			node = new DirectoryTable.Node(nodeName);
			nodeMap.put(nodeName, node);
		}
		
		synchronized (acceptorLinks)
		{
			for (DiscoveryLink link : acceptorLinks) node.addLink(link);
		}
	}

	private byte[] createResponse(Map<String,DirectoryTable.Node> nodeMap) throws FabricException
	{
		byte [] nodeMapBytes = serialize(nodeMap);

		// Layout is type byte, 4-byte id length, id, serialized map; a two-byte id gives 1+4+2
		// plus the map length.
		ByteBuffer resultBuffer = ByteBuffer.allocate(1+4+multicastUniqueId.length+nodeMapBytes.length);
		resultBuffer.put((byte) 1).putInt(multicastUniqueId.length).put(multicastUniqueId).put(nodeMapBytes).flip();
		return resultBuffer.array();
	}
}
