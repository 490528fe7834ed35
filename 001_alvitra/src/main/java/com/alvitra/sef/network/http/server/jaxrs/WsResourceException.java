/*
 * Unchecked exception raised while building the resource model, such as when a parameter has
 * conflicting annotations or a path fails to register.
 */
package com.alvitra.sef.network.http.server.jaxrs;

import com.alvitra.sef.network.http.server.uri.UriTree;

public class WsResourceException extends RuntimeException {
	public WsResourceException(String message) {
		super(message);
	}

	public WsResourceException(String message, UriTree.UriException cause) {
		super(message, cause);
	}
}
