/*
 * Translates between short format names such as "json" and MIME types such as "application/json",
 * keeping any ";name=value" parameters that come with them. A static initializer fills two
 * concurrent maps, format to MIME type and the reverse, from a "mime" resource bundle and then
 * adds five built-in pairs. The lookup methods call split to separate a base name from its
 * parameter map, find the counterpart in the matching map and wrap all three in a
 * FormatAndMimeType. The public constants are declared after the static block because Java runs
 * static initializers in source order, so the maps are already filled when the constants are
 * looked up.
 */
package com.alvitra.sef.network.http.server.servlet;

import com.alvitra.Trace;
import com.alvitra.lib.utils.Pair;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class FormatAndMimeTypes {
	public static class FormatAndMimeType {
		// [format];[parameter_name]=[parameter_value]
		private String format;
		private String mimeType;
		/**
		 * May be null when no parameters were given; a null value marks a parameter that had no
		 * "=" sign.
		 */
		private Map<String, String> parameters;

		private FormatAndMimeType(String format, String mimeType) {
			this(format, mimeType, null);
		}

		private FormatAndMimeType(String format, String mimeType, Map<String, String> parameters) {
			this.format = format;
			this.mimeType = mimeType;
			this.parameters = parameters;
		}

		public String getFormat() {
			return format;
		}

		public boolean isFormat(String format) {
			return this.format != null && this.format.equalsIgnoreCase(format);
		}

		public String getMimeType() {
			return mimeType;
		}

		public String getMimeTypeWithCharset() {
			// A charset already written into the MIME type is left alone. Otherwise an explicit
			// charset parameter wins. Failing that, xml and json types get UTF-8, so
			// "application/json" with no parameters becomes "application/json; charset=UTF-8".
			if (mimeType != null && mimeType.indexOf(";charset=") == -1) {
				if (parameters != null && parameters.get("charset") != null) {
					return mimeType + ";charset=" + parameters.get("charset"); //$NON-NLS-1$
				}
				if (mimeType.contains("xml") || mimeType.contains("json")) { //$NON-NLS-1$ //$NON-NLS-2$
					return mimeType + "; charset=UTF-8"; //$NON-NLS-1$
				}
			}
			return mimeType;
		}

		/**
		 * Returns the format including the parameters, e.g. "string;notation=UTF-8"
		 */
		public String getFormatWithParameters() {
			if (format == null) {
				return null;
			}
			String parametersString = getParametersString();
			if (parametersString != null && parametersString.length() > 0) {
				return format + ";" + parametersString; //$NON-NLS-1$
			}
			return format;
		}

		public String getMimeTypeWithParameters() {
			if (mimeType == null) {
				return null;
			}
			String parametersString = getParametersString();
			if (parametersString != null && parametersString.length() > 0) {
				return mimeType + ";" + parametersString; //$NON-NLS-1$
			}
			return mimeType;
		}

		/**
		 * Returns the parameters as a string: "notation=UTF-8,foobar"
		 */
		public String getParametersString() {
			// Entries are joined in HashMap iteration order, so the order is not fixed, and a null
			// map gives "" rather than null.
			return parameters != null ? parameters.entrySet().stream()
					.map(e -> e.getValue() != null ? e.getKey() + "=" + e.getValue() : e.getKey())
					.collect(Collectors.joining(",")) : "";
		}

		public Map<String, String> getParametersMap() {
			// Returns a copy, so callers can change the result without touching this instance.
			return parameters != null ? new HashMap<>(parameters) : new HashMap<>();
		}

		public String getNotation() {
			return parameters != null ? parameters.get("notation") : null;
		}

		public boolean existsParameter(String name) {
			return parameters != null && parameters.containsKey(name);
		}

		public boolean isBinary() {
			// Any non-null format other than the four text names counts as binary, so "pdf" gives
			// true and a null format gives false.
			return format != null && !format.equalsIgnoreCase("json") && !format.equalsIgnoreCase("xml") && //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					!format.equalsIgnoreCase("html") && !format.equalsIgnoreCase("string"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		@Override
		public String toString() {
			// The ";" is added whenever the map exists, even when it is empty.
			return format + "(" + mimeType + ")" + (parameters != null ? ";" + getParametersString() : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	private static final ConcurrentHashMap<String, String> formatToMimeType = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<String, String> mimeTypeToFormat = new ConcurrentHashMap<>();

	static {
		// The bundle base name is the package path plus "/mime", for example
		// "com/alvitra/sef/network/http/server/servlet/mime".
		String mimeFile = FormatAndMimeTypes.class.getPackage().getName().replace(".", "/") + "/mime";
		try {
			ResourceBundle mime = ResourceBundle.getBundle(mimeFile);
			for (Enumeration<String> keys = mime.getKeys(); keys.hasMoreElements();) {
				String ext = keys.nextElement();
				var mimeType = mime.getString(ext);
				// Both maps store lowercased keys, which is why lookupByFormat lowercases its
				// input before searching.
				formatToMimeType.put(ext.toLowerCase(), mimeType.toLowerCase());
				mimeTypeToFormat.put(mimeType.toLowerCase(), ext.toLowerCase());
			}
		} catch (MissingResourceException e) {
			// A missing bundle is only logged; the built-in pairs below are still added.
			Trace.logError(FormatAndMimeTypes.class, "Failed to load file properties file " + mimeFile); //$NON-NLS-1$
		}

		// putIfAbsent lets a bundle entry for the same format override these defaults.
		formatToMimeType.putIfAbsent("json", "application/json");
		formatToMimeType.putIfAbsent("xml", "application/xml");
		formatToMimeType.putIfAbsent("string", "text/plain");
		formatToMimeType.putIfAbsent("html", "text/html");
		formatToMimeType.putIfAbsent("binary", "application/octet-stream");

		// A plain put makes these reverse mappings win over the bundle, so if two extensions map
		// to "application/json", the lookup still returns "json".
		mimeTypeToFormat.put("application/json", "json");
		mimeTypeToFormat.put("application/xml", "xml");
		mimeTypeToFormat.put("text/plain", "string");
		mimeTypeToFormat.put("text/html", "html");
		mimeTypeToFormat.put("application/octet-stream", "binary");
	}

	public static final FormatAndMimeType XML = lookupByFormat("xml");
	public static final FormatAndMimeType JSON = lookupByFormat("json");
	public static final FormatAndMimeType STRING = lookupByFormat("string");
	public static final FormatAndMimeType HTML = lookupByFormat("html");
	public static final FormatAndMimeType BINARY = lookupByFormat("binary");
	public static final FormatAndMimeType JSON_SWAGGER = lookupByMimeType("application/json;swagger=true");
	public static final FormatAndMimeType XML_SWAGGER = lookupByMimeType("application/xml;swagger=true");

	public static FormatAndMimeType lookupByFormat(String format) {
		Pair<String, Map<String, String>> pair = split(format);
		if (pair == null) {
			return null;
		}
		// The match ignores case, but the result keeps the caller's spelling of the format and
		// takes its MIME type from the map.
		var mime = formatToMimeType.get(pair.first.toLowerCase());
		if (mime == null) {
			return null;
		}
		return new FormatAndMimeType(pair.first, mime, pair.second);
	}

	public static FormatAndMimeType lookupByMimeType(String mimeType) {
		Pair<String, Map<String, String>> pair = split(mimeType);
		if (pair == null) {
			return null;
		}
		var format = mimeTypeToFormat.get(pair.first);
		if (format == null) {
			return null;
		}
		return new FormatAndMimeType(format, pair.first, pair.second);
	}

	public static FormatAndMimeType create(String format, String mime) {
		return new FormatAndMimeType(format, mime);
	}

	public static Pair<String, Map<String, String>> split(String format) {
		if (format == null) {
			return null;
		}
		Pair<String, Map<String, String>> pair = new Pair<String, Map<String, String>>(format, null);
		// Only a ';' after at least one character splits the string. With no ';' or a leading one,
		// the whole untrimmed string becomes the base and the parameters stay null. For example,
		// "xml; charset=UTF-8" gives ("xml", {charset=UTF-8}), while "xml;" gives ("xml", null).
		int pos = format.indexOf(';');
		if (pos > 0) {
			pair.first = format.substring(0, pos).trim();
			if (format.length() > pos) {
				pair.second = splitParameters(format.substring(pos + 1).trim());
			}
		}
		return pair;
	}

	/**
	 * Helper method for to split a parameter string into a map.
	 *
	 * @param parameters parameter string e.g. "a=5;b=x;d;e=12aa"
	 * @return the map of parameters e.g. ["a" => "5", "b" => "x", "d" => null, "e" => "12aa"], or null if the
	 *         string is empty.
	 */
	public static Map<String, String> splitParameters(String parameters) {
		Map<String, String> result = null;
		int pos = 0, end;
		// The input must not be null. Tracing "a=5;b=x;d": the segment [0,3) has '=' at 1 and
		// yields a=5. The segment [4,7) yields b=x. The segment [8,9) has no '=', so d maps to
		// null. A repeated name keeps its last value.
		while (pos < parameters.length()) {
			end = parameters.indexOf(';', pos);
			if (end == -1) {
				end = parameters.length();
			}
			// The search for '=' starts at pos + 1 and is limited to the current segment by the
			// equalsPos >= end check below.
			int equalsPos = parameters.indexOf('=', pos + 1);
			String value = null;
			String name;
			if (equalsPos == -1 || equalsPos >= end) {
				// This parameter is no key/value pair (no equals sign).
				equalsPos = end;
			} else {
				value = parameters.substring(equalsPos + 1, end).trim();
			}
			name = parameters.substring(pos, equalsPos).trim();
			if (result == null) {
				result = new java.util.HashMap<String, String>();
			}
			result.put(name, value);
			pos = end + 1;
		}
		return result;
	}
}
