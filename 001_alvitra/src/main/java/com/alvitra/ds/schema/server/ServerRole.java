/*
 * Fixed set of server kinds, each paired with the display name used in logs and event parameters.
 */
package com.alvitra.ds.schema.server;

import com.alvitra.ds.DataspaceException;

import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum ServerRole {
	SQL("Virtual SQL Server"),
	FILE("File Server"),
	NOSQL("NOSQL Server"),
	WEB("Web Server"),
	MESSAGE("Message Server");
	
	private String roleName;
	
	private ServerRole(String roleName) {
		this.roleName = roleName;
	}
	
	public String getRoleName() {
		return roleName;
	}
	
	/**
	 * Matches the constant name ignoring case, not the display name: "web" gives WEB, "Web Server"
	 * throws, and null matches nothing and throws.
	 */
	public static ServerRole fromName(String name) {
		for (ServerRole value : values()) {
			if (value.name().equalsIgnoreCase(name)) {
				return value;
			}
		}
		throw new DataspaceException("Invalid server role '" + name + "' specified. Allowed values: " + Stream.of(ServerRole.values()).map(v -> v.name()).collect(Collectors.joining(",")));
	}
}
