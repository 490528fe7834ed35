/*
 * Strips up to four configured marker strings, a request and a response hint for JSON and for XML,
 * from either end of a string and reports which were found. The constructor places each non-empty
 * hint in its fixed slot. matchData then trims spaces and tests each hint, first raw and then
 * URL-encoded through HTTPUtils.encodeString, at the start and otherwise at the end. It repeats
 * until a pass finds nothing. The caller's boolean array, indexed by the slot constants, both
 * receives the findings and is read to reject repeats and JSON/XML pairs for the same direction.
 */
package com.alvitra.sef.network.http.server.apicustomizer;

import com.alvitra.sef.network.http.server.utils.HTTPUtils;

public class HintsMatcher {
	public static final int REQUEST_FORMAT_JSON_INDEX = 0;
	public static final int RESPONSE_FORMAT_JSON_INDEX = 1;
	public static final int REQUEST_FORMAT_XML_INDEX = 2;
	public static final int RESPONSE_FORMAT_XML_INDEX = 3;
	/**
	 * Slots left null for absent hints are skipped by matchData.
	 */
	private String[] hints = new String[4];

	public HintsMatcher(String requestHintJSON, String responseHintJSON, String requestHintXML, String responseHintXML) {
		if (requestHintJSON != null && requestHintJSON.length() > 0) {
			hints[REQUEST_FORMAT_JSON_INDEX] = requestHintJSON;
		}
		if (responseHintJSON != null && responseHintJSON.length() > 0) {
			hints[RESPONSE_FORMAT_JSON_INDEX] = responseHintJSON;
		}
		if (requestHintXML != null && requestHintXML.length() > 0) {
			hints[REQUEST_FORMAT_XML_INDEX] = requestHintXML;
		}
		if (responseHintXML != null && responseHintXML.length() > 0) {
			hints[RESPONSE_FORMAT_XML_INDEX] = responseHintXML;
		}
	}

	/**
	 * results needs at least four entries; an entry already true counts as an earlier match, so
	 * reusing an array makes the same hint throw as a duplicate.
	 */
	public String matchData(String data, boolean[] results) throws Exception {
		if (data == null) {
			return null;
		}
		int beginIndex = 0;
		int endIndex = data.length();
		boolean changed = false;
		// Example with slot 0 "A" and slot 1 "B": " AB x " trims to "AB x", slot 0 consumes "A",
		// slot 1 consumes "B", the next pass trims the space, finds nothing, and "x" is returned.
		do {
			changed = false;
			for (int i = 0; i < hints.length; i++) {
				// In the beginning skip spaces
				for (; beginIndex < endIndex && data.charAt(beginIndex) == ' '; beginIndex++) {
				}
				// In the end skip spaces
				for (; endIndex > beginIndex && data.charAt(endIndex - 1) == ' '; endIndex--) {
				}

				// First try to compare in raw format, such as "[[["
				String hint = hints[i];
				if (hint != null && hint.length() > 0) {
					// The length guard keeps both substring calls in range.
					if (endIndex - beginIndex >= hint.length()) {
						String data1 = data.substring(beginIndex, beginIndex + hint.length());
						if (data1.equals(hint)) {
							// Check that this hint was passed already
							if (results[i]) {
								throw new Exception("Hint '" + hint + "' occured more than onece.");
							}
							results[i] = true;
							beginIndex += hint.length();
							changed = true;
						} else {
							// The end is tested only when the start did not match in this step.
							String data2 = data.substring(endIndex - hint.length(), endIndex);
							if (data2.equals(hint)) {
								// Check that this hint was passed already
								if (results[i]) {
									throw new Exception("Hint '" + hint + "' occured more than once.");
								}
								results[i] = true;
								endIndex -= hint.length();
								changed = true;
							}
						}
					}
				}

				// Then try to compare in encoded format, such as "%5B%5B%5B"
				if (hint != null) {
					// When encoding leaves a hint unchanged, this second test sees the same text
					// again, so back-to-back copies such as "AA" for hint "A" throw as a
					// duplicate.
					hint = HTTPUtils.encodeString(hint);
				}
				if (hint != null && hint.length() > 0) {
					if (endIndex - beginIndex >= hint.length()) {
						String data1 = data.substring(beginIndex, beginIndex + hint.length());
						if (data1.equals(hint)) {
							// Check that this hint was passed already
							if (results[i]) {
								throw new Exception("Hint '" + hint + "' occured more than onece.");
							}
							results[i] = true;
							beginIndex += hint.length();
							changed = true;
						} else {
							String data2 = data.substring(endIndex - hint.length(), endIndex);
							if (data2.equals(hint)) {
								// Check that this hint was passed already
								if (results[i]) {
									throw new Exception("Hint '" + hint + "' occured more than once.");
								}
								results[i] = true;
								endIndex -= hint.length();
								changed = true;
							}
						}
					}
				}

			}
		} while (changed);

		// One request cannot be marked both JSON and XML, nor can one response.
		if (results[REQUEST_FORMAT_JSON_INDEX] && results[REQUEST_FORMAT_XML_INDEX]) {
			throw new Exception("Hints '" + hints[REQUEST_FORMAT_JSON_INDEX] + "' and '" + hints[REQUEST_FORMAT_XML_INDEX] + "' cannot be set together.");
		}
		if (results[RESPONSE_FORMAT_JSON_INDEX] && results[RESPONSE_FORMAT_XML_INDEX]) {
			throw new Exception("Hints '" + hints[RESPONSE_FORMAT_JSON_INDEX] + "' and '" + hints[RESPONSE_FORMAT_XML_INDEX]
					+ "' cannot be set together.");
		}

		// Returns only the text between the consumed hints and spaces.
		if (beginIndex != 0 || endIndex != data.length() - 1) {
			data = data.substring(beginIndex, endIndex);
		}

		return data;
	}
}
