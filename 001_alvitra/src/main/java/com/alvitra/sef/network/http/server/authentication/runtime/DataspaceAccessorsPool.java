/*
 * Lifecycle and borrow/return contract for dataspace accessors: get may block, and each accessor
 * it returns should be handed back through release.
 */
package com.alvitra.sef.network.http.server.authentication.runtime;

import com.alvitra.cli.ds.DataspaceAccessor;

public interface DataspaceAccessorsPool {
	void start();
	
	void stop();
	
	DataspaceAccessor get() throws InterruptedException;
	
	void release(DataspaceAccessor dataspaceAccessor);
}
