/*
 * Builds a concrete URI from UriMacros, resolving each segment against the request and URI matcher
 * through ParameterMacrosProcessor and joining the values with slashes.
 */
package com.alvitra.sef.network.http.server.apicustomizer;

import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public class UriMacrosProcessor {
	private final HttpServletRequest request;
	private final Matcher matcher;

	public UriMacrosProcessor(HttpServletRequest request, Matcher matcher) {
		this.request = request;
		this.matcher = matcher;
	}

	public String getUriValue(UriMacros uriMacros) throws APICustomizerException {
		ParameterMacrosProcessor macrosProcessor = new ParameterMacrosProcessor(request, matcher);
		StringBuilder builder = new StringBuilder();
		for (ParameterMacros macros : uriMacros.getMacroses()) {
			// Values are required, so a missing header or query value throws; e.g. segments "a"
			// and "uri{id}", with "7" in the id group, give "/a/7".
			builder.append("/").append(macrosProcessor.getParameterValue(macros, false));
		}
		// Restores the trailing slash of the template.
		if (uriMacros.isEndsWithSlash()) {
			builder.append("/");
		}
		return builder.toString();
	}
	
}
