package com.alvitra.sef.service;

import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.moderator.ModeratorUtils;

import java.util.Objects;
import java.util.StringTokenizer;

public class ServiceName extends CloneableDataObject 
											implements Comparable<ServiceName> {

	/**
	 * Type of the service.
	 */
	private String				 			type;
	/**
	 * Name of the service
	 */
	private String							name;
	
	/**
	 * Constructor
	 * @param type of the service
	 * @param name of the service within the service type space
	 */
	public ServiceName(String type, String name) {
		this.type = type;
		this.name = name;
	}
	
	/**
	 * Constructor which accepts <code>fullName</code> of the service and 
	 * decodes it to extract <code>type</code> and <code>name</code>
	 * @param fullName Full name of the service
	 */
	public ServiceName(String fullName) {
		StringTokenizer strTok = new StringTokenizer(fullName, ".");
		
		// Only a name with exactly one separating dot is split. Anything else, such as "A.B.C" or
		// "A", leaves type and name null.
		if (strTok.countTokens() == 2) {
			type = strTok.nextToken();
			name = strTok.nextToken();
		}
	}
	
	/**
	 * @return Type of the service
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * @return Name of the service
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return Full name of the service.
	 * Typically defined as &lt;Service Type&gt;.&lt;Sevice Name&gt;
	 * Example: TaskProcessor.TP1, SNMPAgent.SNMP1
	 */
	public String getFullName() {
		return ModeratorUtils.makeComponentFullName(type, name);
	}
	
	/**
	 * @see com.alvitra.sdo.IDataObject#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		return (this == obj) ||
				(
				 (obj instanceof ServiceName) &&
				 	Utils.equalsNullSafe(this.type, ((ServiceName)obj).type) &&
				 	Utils.equalsNullSafe(this.name, ((ServiceName)obj).name)
				);
	}
	
	/**
	 * @see com.alvitra.sdo.IDataObject#hashCode()
	 */
	@Override
	public int hashCode() {
		// The hash uses the same two fields as equals, so equal names hash equally, nulls
		// included.
		return Objects.hash(type, name);
	}
	
	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(ServiceName that) {
		// A null type or name here throws NullPointerException. That happens for any name built
		// from a full name that was not split above.
		int r = this.type.compareTo(that.type);
		return r == 0 ? this.name.compareTo(that.name) : r;
	}
}
