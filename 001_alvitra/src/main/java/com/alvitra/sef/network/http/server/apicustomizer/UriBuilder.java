/*
 * Rebuilds a URI string from a UriMatcher's parts, passing each {name} part to a caller-supplied
 * resolver as a URI_FRAGMENT and copying every other part unchanged. isThisMacros is a static
 * helper that resolvers can use to recognise the macro a request refers to.
 */
package com.alvitra.sef.network.http.server.apicustomizer;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros.ParameterMacrosType;

import java.util.List;

public class UriBuilder {
	private UriMatcher matcher;

	public UriBuilder(UriMatcher matcher) {
		this.matcher = matcher;
	}

	public interface UriParameterResolver {
		boolean accepts();

		String resolve(ParameterMacrosType parameterMacrosType, String name) throws APICustomizerException;

		List<Pair<String, ParameterMacros>> getMacroses();
	}

	public String build(UriParameterResolver resolver) throws APICustomizerException {
		StringBuilder builder = new StringBuilder();
		for (String part : matcher.getUriParts()) {
			if (part.startsWith("{") && part.endsWith("}")) {
				// A part such as "{id}" becomes resolve(URI_FRAGMENT, "id"); a null result is
				// appended as the text "null".
				builder.append(resolver.resolve(ParameterMacrosType.URI_FRAGMENT, part.substring(1, part.length() - 1)));
			} else {
				builder.append(part);
			}
		}
		return builder.toString();
	}

	// Checks whether macros has the given type and name; content macroses match by type only
	public static boolean isThisMacros(ParameterMacrosType parameterMacrosType, String name, ParameterMacros macros) {
		// A null name matches only the content kinds, and only when the requested type is also a
		// content kind.
		return macros != null && macros.getType() == parameterMacrosType && (macros.getParameterName() != null
				&& name != null && macros.getParameterName().equals(name)
				|| macros.getType() == ParameterMacrosType.HTTP_CONTENT || macros.getType() == ParameterMacrosType.HTTP_CONTENT_BYTES);
	}

}
