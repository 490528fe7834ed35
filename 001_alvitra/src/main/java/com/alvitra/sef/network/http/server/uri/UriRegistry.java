/*
 * Maps URIs to data objects in both directions and resolves incoming request paths to data through
 * a UriTree. register adds each entry to the tree and to three maps: URI to data, data to URI, and
 * data class to URI. lookup parses a path in the tree and copies the matched parameters onto the
 * request. The prefix is kept only in the tree, and a full URI is that prefix followed by the
 * stored URI.
 */
package com.alvitra.sef.network.http.server.uri;

import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import java.util.HashMap;
import java.util.Map;

public class UriRegistry<T> {
	private UriTree<T> uriTree = new UriTree<T>();
    private Map<String, T> uriToData = new HashMap<>();
    private Map<T, String> dataToUri = new HashMap<>();
    private Map<Class<?>, String> dataClassToUri = new HashMap<>();
	private String prefix;

	public void setPrefix(String prefix) throws UriTree.UriException {
		uriTree.setPrefix(prefix);
	}
	
	public void setPrefixes(String... prefixes) throws UriTree.UriException {
		uriTree.setPrefixes(prefixes);
	}
	
	public String getPrefix() {
		return uriTree.getPrefix();
	}
	
	public void register(String uri, T data) throws UriTree.UriException {
		register(uri, data, true);
	}
	
	public void register(String uri, T data, boolean checkUnique) throws UriTree.UriException {
		// The tree is updated first, so if add throws, the three maps are left unchanged.
		uriTree.add(uri, data, checkUnique);
		uriToData.put(uri, data);
		dataToUri.put(data, uri);
		// Keyed by runtime class, so if two objects of the same class are registered,
		// getUri(Class) returns the URI of the later one.
		dataClassToUri.put(data.getClass(), uri);
	}

	public T getData(String uri) {
		return uriToData.get(uri);
	}
	
	public String getUri(T data) {
		return dataToUri.get(data);
	}
	
	public String getFullUri(T data) {
	    String uri = dataToUri.get(data);
	    if (uri == null) {
	        return null;
	    } else {
	        // Plain concatenation: with prefix "/api" and stored URI "/users" the result is
	        // "/api/users".
	        return uriTree.getPrefix() + uri;
	    }
	}

	public String getUri(Class<?> clazz) {
		return dataClassToUri.get(clazz);
	}
	
	public String getFullUri(Class<?> clazz) {
	    String uri = dataClassToUri.get(clazz);
	    if (uri == null) {
            return null;
        } else {
            return uriTree.getPrefix() + uri;
        }
	}
	
	public String formatUri(T data, String... args) {
		return UriUtils.format(getUri(data), args);
	}

	public String formatFullUri(T data, String... args) {
		return UriUtils.format(getFullUri(data), args);
	}
	
	public T lookup(FabricHTTPRequest url) throws UriTree.UriException {
		return lookup(url, url.getUri());
	}
	
	public T lookupPathInfo(FabricHTTPRequest url) throws UriTree.UriException {
		// Matches against the underlying request's path info rather than the URI that
		// lookup(FabricHTTPRequest) uses.
		return lookup(url, url.getRequest().getPathInfo());
	}

	public T lookup(FabricHTTPRequest url, String uri) throws UriTree.UriException {
		UriTree.ParsedUri<T> parsedUri = uriTree.parse(uri);
		// A path that does not match returns null and leaves the request's URI parameters
		// untouched.
		if (parsedUri == null) {
			return null;
		}
		
		url.setUriParameters(parsedUri.getParameters());
		return parsedUri.getData();
	}
}
