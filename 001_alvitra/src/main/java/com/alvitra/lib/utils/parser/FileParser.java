/*
 * Base for parsers that turn an input stream into an StDocument; subclasses implement parse and
 * read the protected stream, type, session and settings fields directly. processImage lets a
 * subclass send image bytes to a service component of type OCReader, named by the image.ocreader
 * setting, and get back cleaned text.
 */
package com.alvitra.lib.utils.parser;

import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sef.dispatcher.AbstractDataspaceComponent;
import com.alvitra.sef.dispatcher.AccessorParentSessionLink;
import com.alvitra.sef.moderator.ModeratorUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

abstract class FileParser {
	public static String DOCX_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	public static String PPT_TYPE = "application/vnd.ms-powerpoint";
	public static String PPTX_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
	public static String PDF_TYPE = "application/pdf";
	private static String OCREADER_TYPE = "OCReader";

	protected InputStream is;
	protected String type;
	protected Session session;
	protected FileParserSettings settings;

	public FileParser(Session session, InputStream is, String type,
			FileParserSettings settings) {
		this.is = is;
		this.type = type;
		this.session = session;
		this.settings = settings;
	}

	public abstract StDocument parse() throws Exception;

	/**
	 * Returns null when no processor name is set or when the reply is not a String. The accessor
	 * is created from the current dataspace's schema, linked to this session, and always closed in
	 * finally. Any exception, including one from the scan call itself, is rethrown as
	 * DataspaceException carrying the processor name.
	 */
	protected String processImage(byte[] bytes) {
		String imageProcessor = settings.getImageProcessor();
		if (imageProcessor != null) {
			ServiceAccessor accessor = null;
			try {
				String componentType = OCREADER_TYPE;
				String componentName = ModeratorUtils
						.extractComponentNameName(imageProcessor);
				AbstractDataspaceComponent dataspace = session.dataspaceStore.schemaManager
						.findSchema(session.currentDataspace.name);
				accessor = (ServiceAccessor) dataspace.getAccessorsPool()
						.createServiceAccessor(null, componentType,
								componentName);
				((AccessorParentSessionLink) accessor)
						.setParentSession(session);
				Object res;
				Map<String, Object> props = new HashMap<>();
				props.put("preprocess",
						"type,Grayscale,negate,,define,morphology:compose=darken,morphology,Thinning Rectangle:1x80+0+0<,negate,");
				res = accessor.invokeServiceRequest("scan", bytes, props, 500_000L);
				if (res instanceof String) {
					return cleanImageText((String) res);
				}
			} catch (Exception error) {
				throw new DataspaceException("Unable to get reference to service '" + imageProcessor + "'. "
						+ Utils.formatException(error), error);
			} finally {
				if (accessor != null) {
					accessor.close();
				}
			}
		}
		return null;
	}

	/**
	 * Null gives null. The second replacement turns a newline followed by one or more of ©, %, >
	 * or < into a plain newline, so "a\n>>b" becomes "a\nb"; it also replaces "(C)" plus one
	 * following whitespace character with a newline.
	 */
	private String cleanImageText(String text) {
		if (text == null) {
			return null;
		}
		String rgx = "~#^*{}[]|/<>=_`";
		text = text.replaceAll(Pattern.quote(rgx), "");
		text = text.replaceAll("(\n[©%><]+)|(\\(C\\))\\s", "\n");
		return text;
	}
}
