/*
 * Checks URIs against one template by building a single-entry UriTree. submit with a request also
 * stores the parameters extracted from its URI on that request; submit with a string only
 * validates. Both throw UriException when there is no match.
 */
package com.alvitra.sef.network.http.server.uri;

import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

public class UriTemplate {
	private String template;
	private UriTree<Object> tree;

	public UriTemplate(String template) throws UriTree.UriException {
		this.template = template;
		this.tree = new UriTree<Object>();
		// The placeholder object only marks the template as present; its value is never read.
		tree.add(template, new Object());
	}
	
	public void submit(FabricHTTPRequest url) throws UriTree.UriException {
        UriTree.ParsedUri<Object> uri = tree.parse(url.getUri());
        if (uri == null) throw new UriTree.UriException("Uri '" + url.getUri() + "' doesn't match to template '" + template + "'.");
        url.setUriParameters(uri.getParameters());
    }
	
	public void submit(String uri) throws UriTree.UriException {
	    if (tree.parse(uri) == null) throw new UriTree.UriException("Uri '" + uri + "' doesn't match to template '" + template + "'.");
	}
}
