/*
 * Static helpers that open a stream from one of several stored binary types and post-process
 * extracted text according to FileParserSettings.
 */
package com.alvitra.lib.utils.parser;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.BinaryData;
import com.alvitra.ds.types.BlobDataID;
import com.alvitra.ds.types.FlobDataID;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

public class FileParserUtil {
	/**
	 * A null source, or a source of any other type, throws DataspaceException, since instanceof is
	 * false for null.
	 */
	public static InputStream retrieveStreamFromSource(Session session, Object source) {
		InputStream inputStream;
		if (source instanceof BlobDataID) {
			inputStream = ((BlobDataID) source).getBinaryStream(session);
		} else if (source instanceof FlobDataID) {
			inputStream = ((FlobDataID) source).getBlobAdapter().getBinaryStream(session);
		} else if (source instanceof BinaryData) {
			inputStream = new ByteArrayInputStream(((BinaryData) source).getBytes());
		} else if (source instanceof byte[]) {
			inputStream = new ByteArrayInputStream((byte[]) source);
		} else {
			throw new DataspaceException("Unsupported type for source. Should be binary, flob or blob.");
		}
		return inputStream;
	}

	public static String cleanText(String text) {
		text = text.replace("\n", " ");
		text = text.replaceAll("\\s+", " ");
		return text;
	}

	/**
	 * Order matters. Line breaks are normalized and collapsed first so that single-word lines can
	 * merge. Then a period goes before each newline not already preceded by . , : ? | - ! or .),
	 * and one is appended at the end. For example, "Title\nword\nEnd" becomes "Title word End.",
	 * and "First line\nSecond line" becomes "First line.\nSecond line.".
	 */
	public static String forceGrammar(String text) {
		CharSequence[] lookBehindSymbolArr = {".", ",", ":", "?", "|", "-", "!", ".)"};
		String lookBehindSymbols = "([.,:?|\\-!]|\\.\\))";
		text = text.replace("\r\n", "\n");
		text = text.replaceAll("\\s+\n", "\n");
		text = text.replaceAll("\\s+$", "");
		text = text.replaceAll("\n+", "\n");
		text = StringUtils.removeStart(text, "\n");
		text = combineSingleWords(text);
		text = text.replaceAll("(?<!" + lookBehindSymbols + ")\n", ".\n");
		text = StringUtils.removeEnd(text, "\n");
		if (!text.isEmpty()) {
			text = StringUtils.appendIfMissing(text, ".", lookBehindSymbolArr);
		}
		return text;
	}

	/**
	 * Joins a single word standing alone on its own line with the surrounding text.
	 */
	public static String combineSingleWords(String text) {
		return text.replaceAll("\n(\\w+)\n", " $1 ");
	}

	/**
	 * forceGrammar runs before cleanText because cleanText turns the newlines it relies on into
	 * spaces; null passes through as null.
	 */
	public static String postProcess(String text, FileParserSettings settings) {
		if (text == null) {
			return null;
		}
		if (settings.isForceGrammar()) {
			text = forceGrammar(text);
		}
		if (!settings.isPreserveStructure()) {
			return cleanText(text);
		}
		return text;
	}

}
