/*
 * Parses one parameter expression into a kind and a name: url_query{&name},
 * url_query{parameter_map}, uri{name}, http{content}, http{content-bytes}, http{header=name},
 * http{multipart[name]-filename}, http{multipart[name]-data}, or else a literal value. All
 * classification happens in the constructor; the accessors only read the resulting fields. For
 * uri{name} the constructor asks the UriMatcher for the fragment's index and fails if the matcher
 * has no such parameter. ParameterMacrosProcessor later reads the kind and name to fetch the
 * actual value from a request.
 */
package com.alvitra.sef.network.http.server.apicustomizer;

import java.util.Objects;

public class ParameterMacros {
	/**
	 * Prefixed forms are matched case-sensitively with startsWith, while the fixed forms use
	 * equalsIgnoreCase, so "HTTP{CONTENT}" is content but "HTTP{header=X}" is a literal value.
	 */
	public static final String URL_QUERY_PARAMETER = "url_query{&";
	public static final String URL_QUERY_PARAMETER_MAP = "url_query{parameter_map}";
	public static final String URI_FRAGMENT = "uri{";
	public static final String HTTP_CONTENT = "http{content}";
	public static final String HTTP_CONTENT_BYTES = "http{content-bytes}";
	public static final String HEADER_PARAMETER = "http{header=";
	public static final String HTTP_MULTIPART_PARAMETER = "http{multipart[";
	public static final String HTTP_MULTIPART_FILENAME_PARAMETER = "]-filename}";
	public static final String HTTP_MULTIPART_DATA_PARAMETER = "]-data}";

	public enum ParameterMacrosType {
		/**
		 * VALUE takes every string that no other pattern matches.
		 */
		URL_QUERY_PARAMETER, URL_QUERY_PARAMETER_MAP, URI_FRAGMENT, HTTP_CONTENT, HTTP_CONTENT_BYTES, HTTP_HEADER_PARAMETER, HTTP_MULTIPART_FILENAME, HTTP_MULTIPART_DATA, VALUE
	}

	private String parameter;
	private ParameterMacrosType parameterType;
	/**
	 * One field serves the query, URI, header and multipart kinds; the getters with different
	 * names all return it.
	 */
	private String parameterName;
	// For URI special case when parameter indicated by index
	private int uriFragmentIndex = -1;
	// For parameter with simple value
	private String value = null;

	public ParameterMacros(String parameter, UriMatcher uriMatcher) throws APICustomizerException {
		this.parameter = parameter;
		// A null parameter leaves the type null, so every isXxx check is false and acceptsValue
		// returns true.
		if (parameter == null) {
			return;
		}

		// Example: "url_query{&page}" gives name "page"; "url_query{&}" gives an empty name.
		if (parameter.startsWith(URL_QUERY_PARAMETER) && parameter.endsWith("}")) {
			this.parameterType = ParameterMacrosType.URL_QUERY_PARAMETER;
			this.parameterName = parameter.substring(URL_QUERY_PARAMETER.length(), parameter.length() - 1);
		} else if (parameter.equalsIgnoreCase(URL_QUERY_PARAMETER_MAP)) {
			this.parameterType = ParameterMacrosType.URL_QUERY_PARAMETER_MAP;
		} else if (parameter.startsWith(URI_FRAGMENT) && parameter.endsWith("}")) {
			this.parameterType = ParameterMacrosType.URI_FRAGMENT;
			this.parameterName = parameter.substring(URI_FRAGMENT.length(), parameter.length() - 1);
			// The UriMatcher is used only in this branch; e.g. "uri{id}" stores the index of "id",
			// and a missing name throws.
			if (uriMatcher.existsParameter(parameterName)) {
				this.uriFragmentIndex = uriMatcher.getParameterIndex(parameterName);
			} else {
				throw new APICustomizerException("Fragment '" + parameterName + "' not present in URI.");
			}
		} else if (parameter.equalsIgnoreCase(HTTP_CONTENT)) {
			this.parameterType = ParameterMacrosType.HTTP_CONTENT;
		} else if (parameter.equalsIgnoreCase(HTTP_CONTENT_BYTES)) {
			this.parameterType = ParameterMacrosType.HTTP_CONTENT_BYTES;
		} else if (parameter.startsWith(HEADER_PARAMETER) && parameter.endsWith("}")) {
			this.parameterType = ParameterMacrosType.HTTP_HEADER_PARAMETER;
			this.parameterName = parameter.substring(HEADER_PARAMETER.length(), parameter.length() - 1);
		} else if (parameter.startsWith(HTTP_MULTIPART_PARAMETER) && parameter.endsWith(HTTP_MULTIPART_FILENAME_PARAMETER)) {
			this.parameterType = ParameterMacrosType.HTTP_MULTIPART_FILENAME;
			this.parameterName = parameter.substring(HTTP_MULTIPART_PARAMETER.length(), parameter.length() - HTTP_MULTIPART_FILENAME_PARAMETER.length());
		} else if (parameter.startsWith(HTTP_MULTIPART_PARAMETER) && parameter.endsWith(HTTP_MULTIPART_DATA_PARAMETER)) {
			this.parameterType = ParameterMacrosType.HTTP_MULTIPART_DATA;
			this.parameterName = parameter.substring(HTTP_MULTIPART_PARAMETER.length(), parameter.length() - HTTP_MULTIPART_DATA_PARAMETER.length());
		} else {
			// The whole text becomes the literal value.
			this.parameterType = ParameterMacrosType.VALUE;
			this.value = parameter;
		}
	}

	public String getParameter() {
		return parameter;
	}

	public boolean isUrlQueryParameter() {
		return parameterType == ParameterMacrosType.URL_QUERY_PARAMETER;
	}

	public String getUrlQueryParameterName() {
		return parameterName;
	}

	public boolean isUrlQueryParameterMap() {
		return parameterType == ParameterMacrosType.URL_QUERY_PARAMETER_MAP;
	}

	public boolean isUriFragment() {
		return parameterType == ParameterMacrosType.URI_FRAGMENT;
	}

	public String getUriFragmentName() {
		return parameterName;
	}

	public int getUriFragmentIndex() {
		return uriFragmentIndex;
	}

	public boolean isHttpContent() {
		return parameterType == ParameterMacrosType.HTTP_CONTENT;
	}

	public boolean isHttpContentBytes() {
		return parameterType == ParameterMacrosType.HTTP_CONTENT_BYTES;
	}

	public boolean isHttpHeader() {
		return parameterType == ParameterMacrosType.HTTP_HEADER_PARAMETER;
	}

	public String getHttpHeaderName() {
		return parameterName;
	}

	public boolean isHttpMultipart() {
		return parameterType == ParameterMacrosType.HTTP_MULTIPART_DATA || parameterType == ParameterMacrosType.HTTP_MULTIPART_FILENAME;
	}

	public boolean isHttpMultipartFilename() {
		return parameterType == ParameterMacrosType.HTTP_MULTIPART_FILENAME;
	}

	public boolean isHttpMultipartData() {
		return parameterType == ParameterMacrosType.HTTP_MULTIPART_DATA;
	}

	public String getHttpMultipartParameterName() {
		return parameterName;
	}

	public boolean isAsValue() {
		return parameterType == ParameterMacrosType.VALUE;
	}

	public String getValue() {
		return value;
	}

	public ParameterMacrosType getType() {
		return parameterType;
	}

	public String getParameterName() {
		return parameterName;
	}

	public boolean acceptsValue(String value) {
		// Non-literal kinds accept anything; a literal accepts only an equal string, with null
		// equal to null.
		return parameterType != ParameterMacrosType.VALUE || Objects.equals(this.value, value);
	}

}
