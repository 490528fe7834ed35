/*
 * Resolves a ParameterMacros against one HTTP request and the regex Matcher produced for its URI,
 * returning the value as a string. getParameterValue branches on the kind: literal, URI capture
 * group, header, query parameter, request body, multipart field, or raw query string. The optional
 * flag decides whether a missing header, query parameter or body throws or yields null. Multipart
 * parts come from MultipartFormDataHelper.getOrParseMultiParts with the acceptor configuration
 * stored as a request attribute. A multipart field that is not a plain text form field yields the
 * SKIP_THIS_VALUE sentinel, which callers test with shouldSkip.
 */
package com.alvitra.sef.network.http.server.apicustomizer;

import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.servlet.RestServletUtils;
import com.alvitra.sef.network.http.server.utils.CustomizedDiskFileItemFactory;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.network.http.server.utils.MultipartFormDataHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;

/**
 * Parameter processor.
 */
public class ParameterMacrosProcessor {
	// Instead of null in special cases when data should be just skipped
	public static String SKIP_THIS_VALUE = "__SKIP_THIS_VALUE__";

	private HttpServletRequest request;
	private Matcher matcher;

	public ParameterMacrosProcessor(HttpServletRequest request, Matcher matcher) {
		super();
		this.request = request;
		this.matcher = matcher;
	}

	/**
	 * @param macros
	 * @param optional
	 *            if false, throw error when value constructed by macros not found
	 * @return value constructed by macros
	 * @throws APICustomizerException
	 */
	public String getParameterValue(ParameterMacros macros, boolean optional) throws APICustomizerException {
		// Uses no new multipart field name and reads the body for content macros.
		return getParameterValue(macros, null, optional, true);
	}

	public String getParameterValue(ParameterMacros macros, String newParameterName, boolean optional, boolean withReadOfHttpContent)
			throws APICustomizerException {
		if (macros == null) {
			return null;
		}
		if (macros.isAsValue()) {
			return macros.getValue();
		}
		// Group 0 is the whole match, so fragment index 0 reads group 1.
		if (macros.isUriFragment()) {
			// Get parameter value from URI
			return matcher.group(macros.getUriFragmentIndex() + 1);
		}
		if (macros.isHttpHeader()) {
			String headerValue = request.getHeader(macros.getHttpHeaderName());
			if (headerValue == null && !optional) {
				throw new APICustomizerException("Failed to get value of parameter '" + macros.getParameter() + "', header '"
						+ macros.getHttpHeaderName() + "' is missing.");
			}
			return headerValue;
		}
		if (macros.isUrlQueryParameter()) {
			// Get parameter value from url query
			String value = request.getParameter(macros.getUrlQueryParameterName());
			if (value == null && !optional) {
				throw new APICustomizerException("Failed to get value of parameter '" + macros.getParameter()
						+ "' from query, query parameter '" + macros.getUrlQueryParameterName() + "' is missing.");
			}
			return value;
		}
		if (macros.isHttpContent()) {
			// Get value from http content
			try {
				// When false, the macro text itself, e.g. "http{content}", is returned in place of
				// the body, as it always is for content-bytes below.
				if (withReadOfHttpContent) {
					String requestString = HTTPUtils.readPostRequestAsString(request);
					// With optional set, a missing body returns null.
					if (requestString == null && !optional) {
						throw new APICustomizerException("Failed to get value of parameter '" + macros.getParameter()
								+ "' from http content, there is no content.");
					} else {
						return requestString;
					}
				} else {
					return macros.getParameter();
				}
			} catch (IOException e) {
				throw new APICustomizerException("Failed to get value of parameter '" + macros.getParameter()
						+ "' from http content, cause: " + e.toString());
			}
		}
		if (macros.isHttpContentBytes()) {
			return macros.getParameter();
		}
		// onlyFile skips form fields sharing the name, so the file part's client file name is
		// returned.
		if (macros.isHttpMultipartFilename()) {
			// Get form field file name from http multipart
			return getMultipartPart(macros, true, false).getName();
		}
		// The part is cast to CustomizedDiskFileItem and renamed to newParameterName;
		// getMultipartPart also matches on the old name, so the renamed part is still found.
		if (macros.isHttpMultipartData()) {
			// Get form field data from http multipart
			FileItem part = getMultipartPart(macros, false, false);
			((CustomizedDiskFileItemFactory.CustomizedDiskFileItem) part).setNewFieldName(newParameterName);
			String contentType = part.getContentType();
			String charset = RestServletUtils.getCharset(contentType);
			// Only text form fields not declared as application/octet-stream are read; all other
			// parts give SKIP_THIS_VALUE and stay in the list.
			if (part.isFormField() && !RestServletUtils.isContentType(contentType, "application/octet-stream")) {
				byte[] data = part.get();

				// The data is read first, then the part is removed from the parsed list so later
				// lookups miss it, and its temporary file is removed.
				getMultipartPart(macros, false, true);
				MultipartFormDataHelper.removeTemporaryMultiPartFile(part);

				if (data != null) {
					try {
						// Falls back to UTF-8 when the part names no charset or an unsupported
						// one; if decoding still throws, the platform default charset is used.
						return new String(data, charset != null && Charset.isSupported(charset) ? charset : StandardCharsets.UTF_8.name());
					} catch (UnsupportedEncodingException exception) {
					}
					return new String(data);
				} else {
					return "";
				}
			} else {
				return ParameterMacrosProcessor.SKIP_THIS_VALUE;
			}
		}
		if (macros.isUrlQueryParameterMap()) {
			// The raw query string, which may be null.
			return request.getQueryString();
		}
		// Reached only by a macro whose parameter was null, because that leaves its type unset.
		throw new APICustomizerException("Unsupported macros: " + macros.getParameter());
	}

	private FileItem getMultipartPart(ParameterMacros macros, boolean onlyFile, boolean andRemove) throws APICustomizerException {
		List<FileItem> parts = null;
		try {
			parts = MultipartFormDataHelper.getOrParseMultiParts(request,
					(HTTPAcceptorConfiguration) request.getAttribute(HTTPAcceptorConfiguration.ATTRIBUTE), -1);
		} catch (IOException e) {
			throw new APICustomizerException("Failed to parse http multipart data for parameter '" + macros.getParameter() + "', cause: "
					+ e.toString());
		}
		if (parts == null) {
			throw new APICustomizerException("Failed to get value of parameter '" + macros.getParameter()
					+ "', there is no multipart/form-data content.");
		}
		for (FileItem part : parts) {
			// && binds tighter than ||, so a part matches on its current field name, or on the
			// name it had before renaming.
			if (part.getFieldName() != null && part.getFieldName().equals(macros.getHttpMultipartParameterName())
					|| part instanceof CustomizedDiskFileItemFactory.CustomizedDiskFileItem
					&& ((CustomizedDiskFileItemFactory.CustomizedDiskFileItem) part).getOldFieldName() != null
					&& ((CustomizedDiskFileItemFactory.CustomizedDiskFileItem) part).getOldFieldName()
					.equals(macros.getHttpMultipartParameterName())) {
				if (onlyFile && part.isFormField()) {
					// Skip
					continue;
				}
				if (andRemove) {
					// Removing and then returning at once means the loop's iterator is not
					// advanced again after the change.
					parts.remove(part);
				}
				return part; // it has found!
			}
		}
		// Also thrown when every match was a form field while onlyFile was set.
		throw new APICustomizerException("Failed to get value of parameter '" + macros.getParameter()
				+ "', there is no such part in multipart/form-data content.");
	}

	public static boolean shouldSkip(String value) {
		// Compares identity, so an equal string read from a request, such as "__SKIP_THIS_VALUE__"
		// in a form field, is not skipped.
		return value == SKIP_THIS_VALUE;
	}
}
