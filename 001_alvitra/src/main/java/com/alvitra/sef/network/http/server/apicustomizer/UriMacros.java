/*
 * Splits a URI template into slash-separated segments, parsing each into ParameterMacros, and
 * records any trailing slash for UriMacrosProcessor to restore.
 */
package com.alvitra.sef.network.http.server.apicustomizer;

import java.util.ArrayList;
import java.util.List;

public class UriMacros {
	private List<ParameterMacros> macroses = new ArrayList<>();
	private boolean endsWithSlash;

	public UriMacros(String uri, UriMatcher uriMatcher) throws APICustomizerException {
		// Read before normalization, which may remove the last slash.
		this.endsWithSlash = uri.endsWith("/");
		uri = UriMatcher.normalizeUriWithLastSlashRemove(uri);
		// Skip first slash
		if (uri.startsWith("/")) {
			uri = uri.substring(1);
		}
		// Example: "/a/uri{id}" gives segments "a" and "uri{id}"; an empty template gives a single
		// empty literal segment.
		String[] uriParts = uri.split("/");
		for (String uriPart : uriParts) {
			macroses.add(new ParameterMacros(uriPart, uriMatcher));
		}
	}

	public List<ParameterMacros> getMacroses() {
		return macroses;
	}

	public boolean isEndsWithSlash() {
		return endsWithSlash;
	}

}
