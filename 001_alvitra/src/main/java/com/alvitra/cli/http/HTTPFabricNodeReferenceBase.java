/*
 * Node-level queries shared by HTTP node references: listing and looking up components and event
 * caches. Child references are built locally from names, and when getMethod is set, each child
 * gets the call from makeReferenceGetCall attached as an additional call. The lookup methods
 * return null instead of a reference when nothing is found.
 */
package com.alvitra.cli.http;

import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.EventCacheReference;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCallPostprocessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

class HTTPFabricNodeReferenceBase extends HTTPComponentReferenceBase {

	HTTPFabricNodeReferenceBase(String name, HTTPFabricConnection fabricConnection) {
		super(name, fabricConnection);
	}

	HTTPFabricNodeReferenceBase(FabricAddress address, HTTPFabricConnection fabricConnection) {
		super(address, fabricConnection);
	}

	public List<ComponentReference> getComponents(EventScope eventScope) {
		Object[] args = new Object[1];
		args[0] =  eventScope;
		// A postprocessor is passed with the call, and the reply is then read as an array of
		// names, each checked as a String.
		Object ret = invoke("getComponents", args, RemoteMethodCallPostprocessor.GET_NAMES_FROM_LIST);
		HTTPFabricConnection.processServerAnswer(ret, Object[].class);
		ArrayList<ComponentReference> refs = new ArrayList<ComponentReference>();
		for (Object obj : (Object[]) ret) { //List of component names
			HTTPFabricConnection.processServerAnswer(obj, String.class);
			HTTPComponentReference ref = new HTTPComponentReference((String)obj, this.connection); 
			if (getMethod != null) {
				ref.setAdditionalCall(makeReferenceGetCall());
			}
			refs.add(ref);
		}
		return refs;
	}

	public List<EventCacheReference> getEventCaches() {
		// Builds references from the cache names alone. Only the single listing request is sent,
		// with no lookup for each cache.
		List<String> names = listEventCaches();
		ArrayList<EventCacheReference> refs = new ArrayList<EventCacheReference>();
		for (String name : names) { 
			HTTPEventCacheReference ref = new HTTPEventCacheReference(name, this.connection);
			if (getMethod != null) {
				ref.setAdditionalCall(makeReferenceGetCall());
			}
			refs.add(ref);
		}
		return refs;
	}	
	
	public List<String> listComponents() {
		Object[] args = new Object[0];
		Object ret = invoke("listComponents", args);
		HTTPFabricConnection.processServerAnswer(ret, Object[].class);
		// Returns a Vector, and an empty reply array gives an empty list.
		Vector<String> list = new Vector<String>();
		for (Object obj : (Object[]) ret) {
			HTTPFabricConnection.processServerAnswer(obj, String.class);
			list.add((String)obj);
		}
		return list;
	}
	
	public List<String> listEventCaches() {
		Object[] args = new Object[0];
		Object ret = invoke("listEventCaches", args);
		HTTPFabricConnection.processServerAnswer(ret, Object[].class);
		Vector<String> list = new Vector<String>();
		for (Object obj : (Object[]) ret) {
			HTTPFabricConnection.processServerAnswer(obj, String.class);
			list.add((String)obj);
		}
		return list;			
	}
	
	public ComponentReference lookupComponent(FabricAddress address) {
		HTTPComponentReference ref = new HTTPComponentReference(address, this.connection); 
		if (getMethod != null) {
			ref.setAdditionalCall(makeReferenceGetCall());
		}
		// The reference built from the address serves only to resolve a name. The returned
		// reference is rebuilt from that name, and null comes back when no name resolves.
		String resolvedName = ref.lookupName();
		if (resolvedName != null) {
			ref = new HTTPComponentReference(resolvedName, this.connection);
			if (getMethod != null) {
				// Here the attached call comes from the new reference itself, not from this node.
				ref.setAdditionalCall(ref.makeReferenceGetCall());
			}
			return ref;
		}
		return null;
	}
	
	public ComponentReference lookupComponent(String name) {
		HTTPComponentReference ref = new HTTPComponentReference(name, this.connection);
		if (getMethod != null) {
			ref.setAdditionalCall(makeReferenceGetCall());
		}
		// The reference is returned only when its lookup succeeds; otherwise the result is null.
		return ref.lookup() ? ref : null;
	}

	public EventCacheReference lookupEventCache(String eventFilter) {
		// The filter string is used as the cache's name.
		HTTPEventCacheReference ref = new HTTPEventCacheReference(eventFilter, this.connection);
		if (getMethod != null) {
			ref.setAdditionalCall(makeReferenceGetCall());
		}
		return ref.lookup() ? ref : null;
	}
}
