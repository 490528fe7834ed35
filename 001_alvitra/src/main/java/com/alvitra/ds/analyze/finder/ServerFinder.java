/*
 * Finds servers by name in SYS.SERVERS, with their dataspace as parent.
 */
package com.alvitra.ds.analyze.finder;

public class ServerFinder extends SchemaTypeFinder {
	public ServerFinder() {
		super("Server","SYS","SERVERS","SERVER_NAME","DATASPACE_NAME");
	}
}
