/*
 * Value object for a link from one named node to another over a link address, compared by all
 * three fields.
 */
package com.alvitra.sef.exchange;

import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.network.LinkAddress;

public class TopologyLink extends CloneableDataObject {

	private String fromNode;
	private String toNode;
	private LinkAddress linkAddress;
	
	public TopologyLink(String fromNode, String toNode, LinkAddress linkAddress) {
		this.fromNode = fromNode;
		this.toNode = toNode;
		this.linkAddress = linkAddress;
	}

	public String getFromNode() {
		return fromNode;
	}

	public String getToNode() {
		return toNode;
	}

	public LinkAddress getLinkAddress() {
		return linkAddress;
	}

	/**
	 * Fields are compared null-safely, so two links with null ends are equal, while a link from A
	 * to B does not equal one from B to A.
	 */
	@Override
	public boolean equals(Object obj) {
		return this == obj || (obj instanceof TopologyLink 
				&& Utils.equalsNullSafe(this.fromNode, ((TopologyLink)obj).fromNode)
				&& Utils.equalsNullSafe(this.toNode, ((TopologyLink)obj).toNode)
				&& Utils.equalsNullSafe(this.linkAddress, ((TopologyLink)obj).linkAddress));
	}
	
	
}
