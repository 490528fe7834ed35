/*
 * Client-side reference to a fabric node reached over HTTP. Each query sends a remote method of
 * the same name, with no arguments except the flag of getEventFlowMap. The reply goes through
 * processServerAnswer with the expected type and is then cast; numeric replies are checked as
 * Number and narrowed with intValue or longValue. Both constructors set getMethod to
 * lookupFabricNode, which the base class attaches to the references it builds.
 */
package com.alvitra.cli.http;

import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.EventFlowMap;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.sef.network.LinkAddress;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

class HTTPFabricNodeReference extends HTTPFabricNodeReferenceBase implements FabricNodeReference {

	HTTPFabricNodeReference(String name, HTTPFabricConnection fabricConnection) {
		super(name, fabricConnection);
		// Both constructors set the same lookup method, so references built by name and by address
		// use the same lookup.
		this.getMethod = "lookupFabricNode";
	}

	HTTPFabricNodeReference(FabricAddress fabricAddress, HTTPFabricConnection fabricConnection) {
		super(fabricAddress, fabricConnection);
		this.getMethod = "lookupFabricNode";
	}
	
	@Override
	public String getClusterName() {
		Object ret = invoke("getClusterName", new Object[0]);
		HTTPFabricConnection.processServerAnswer(ret, String.class);
		return (String)ret;
	}

	@Override
	public List<LinkAddress> getAcceptors() {
		Object[] args = new Object[0];
		Object ret = invoke("getAcceptors", args);
		HTTPFabricConnection.processServerAnswer(ret, Object[].class);
		ArrayList<LinkAddress> addresses = new ArrayList<LinkAddress>();
		// Each element goes through processServerAnswer with LinkAddress before its cast, not only
		// the array as a whole.
		for (Object obj : (Object[]) ret) {
			HTTPFabricConnection.processServerAnswer(obj, LinkAddress.class);
			addresses.add((LinkAddress) obj);
		}
		return addresses;
	}

	@Override
	public FabricAddress getFabricAddress() {
		Object[] args = new Object[0];
		Object ret = invoke("getFabricAddress", args);
		HTTPFabricConnection.processServerAnswer(ret, FabricAddress.class);
		return (FabricAddress)ret;
	}

	
	@Override
	public InetAddress getInetAddress() {
		Object[] args = new Object[0];
		Object ret = invoke("getInetAddress", args);
		HTTPFabricConnection.processServerAnswer(ret, InetAddress.class);
		return (InetAddress)ret;
	}

	@Override
	public boolean isLocal() {
		Object[] args = new Object[0];
		Object ret = invoke("isLocal", args);
		HTTPFabricConnection.processServerAnswer(ret, Boolean.class);
		return (Boolean) ret;
	}

	@Override
	public int getProcessID() {
		Object[] args = new Object[0];
		Object ret = invoke("getProcessID", args);
		HTTPFabricConnection.processServerAnswer(ret, Number.class);
		// The reply is checked only as a Number, so intValue narrows whatever numeric type
		// arrives.
		return ((Number)ret).intValue();
	}

	@Override
	public String getVersion() {
		Object[] args = new Object[0];
		Object ret = invoke("getVersion", args);
		HTTPFabricConnection.processServerAnswer(ret, String.class);
		return (String)ret;
	}

	@Override
	public long getStartTime() {
		Object[] args = new Object[0];
		Object ret = invoke("getStartTime", args);
		HTTPFabricConnection.processServerAnswer(ret, Number.class);
		return ((Number)ret).longValue();
	}

	@Override
	public boolean isReady() {
		Object[] args = new Object[0];
		Object ret = invoke("isReady", args);
		HTTPFabricConnection.processServerAnswer(ret, Boolean.class);
		return (Boolean) ret;
	}

	@Override
	public FabricNodeRole getRole() {
		Object[] args = new Object[0];
		Object ret = invoke("getRole", args);
		HTTPFabricConnection.processServerAnswer(ret, FabricNodeRole.class);
		return (FabricNodeRole)ret;
	}

	@Override
	public long getWeight() {
		Object[] args = new Object[0];
		Object ret = invoke("getWeight", args);
		HTTPFabricConnection.processServerAnswer(ret, Number.class);
		return ((Number)ret).longValue();
	}

	@Override
	public EventFlowMap getEventFlowMap(boolean all) {
		// The flag is the only argument and goes out as a one-element array.
		Object ret = invoke("getEventFlowMap", new Object[] {all});
		HTTPFabricConnection.processServerAnswer(ret, EventFlowMap.class);
		return (EventFlowMap)ret;
	}

}
