/*
 * Contract for a page served by the HTTP server: init loads its state from the runtime, connection
 * and request, and then buildResponse returns the object sent back.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

public abstract class AbstractPage {
	
	/**
	 * Called previously to buildResponse.
	 */
	public abstract void init(RuntimeContext runtime, HTTPServerFabricConnection connection, FabricHTTPRequest request) throws Exception;

	/**
	 * Called after init.
	 **/
	public abstract Object buildResponse(FabricHTTPRequest request);
	
}
