/*
 * Holds the result of pinging a fabric node. Both constructors store the ping state. Only the full
 * constructor fills in the node details, which are the name, role, version, peer state, process
 * id, domain, organizations and init stage and properties. The class has no setters, so each field
 * keeps the value it got at construction.
 */
package com.alvitra.cli.tlp;

import com.alvitra.runtime.PeerState;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.moderator.FabricNodeRole;

import java.util.List;
import java.util.Map;

/**
 * Fabric node ping result descriptor.
 */
public class PingResult extends CloneableDataObject {
	
	private PingState state;
	
	private String nodeName;
	private FabricNodeRole role;
	private String version;
	private PeerState peerState;
	/**
	 * Stays -1 when the state-only constructor is used; the same holds for initStage below.
	 */
	private int pid = -1;
	
	private int initStage = -1;
	private Map<String, Object> initProperties;
	
	private String domain = "";
	private List<String> organizations;
	
	/**
	 * The other object fields stay null here.
	 */
	public PingResult(PingState state) {
		this.state = state;
	}
	
	
	/**
	 * Parameter order differs from field order: domain and organizations come before initStage and
	 * initProperties.
	 */
	public PingResult(PingState state, String nodeName, FabricNodeRole role,
			String version, PeerState peerState, int pid, String domain,
			List<String> organizations, int initStage, Map<String, Object> initProperties) {
		// Chains so that the state is assigned through the single-argument constructor.
		this(state);
		
		this.nodeName = nodeName;
		this.role = role;
		this.version = version;
		this.peerState = peerState;
		this.pid = pid;
		this.domain = domain;
		this.organizations = organizations;
		this.initStage = initStage;
		this.initProperties = initProperties;
	}
	
	public PingState getState() {
		return state;
	}

	public String getNodeName() {
		return nodeName;
	}

	public FabricNodeRole getRole() {
		return role;
	}

	public String getVersion() {
		return version;
	}

	public PeerState getPeerState() {
		return peerState;
	}

	public int getPid() {
		return pid;
	}

	public String getDomain() {
		return domain;
	}

	/**
	 * Returns the list reference given to the constructor, so changes made through it show up
	 * here.
	 */
	public List<String> listOrganizations() {
		return organizations;
	}

	/**
	 * Returns Object, so the int field is autoboxed to an Integer.
	 */
	public Object getInitStage() {
		return initStage;
	}
	
	public Map<String, Object> getInitProperties() {
		return initProperties;
	}
}
