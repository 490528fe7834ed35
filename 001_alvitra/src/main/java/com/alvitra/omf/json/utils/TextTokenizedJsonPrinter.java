/*
 * Turns TokenizedJson walk events into indented JSON-like text, passing every fragment to a part
 * printer. Each nesting level raises the indent by two spaces. lastNewLine records whether output
 * sits at a line start, so an object opened right after a key stays on the key's line. Each value
 * line ends with the part printer's token output and then a newline.
 */
package com.alvitra.omf.json.utils;

import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Plain JSON text printer.
 */
public class TextTokenizedJsonPrinter implements TokenizedJsonPrinter {


	private final int INDENT = 2;

	private int indent = 0;
	private TokenizedJsonPartPrinter partPrinter;
	private boolean lastNewLine = false;

	protected TextTokenizedJsonPrinter(TokenizedJsonPartPrinter partPrinter) {
		this.partPrinter = partPrinter;
	}

	public static TextTokenizedJsonPrinter of(TokenizedJsonPartPrinter partPrinter) {
		return new TextTokenizedJsonPrinter(partPrinter);
	}

	/**
	 * Indents only when output is at a line start, as for an object inside an array; after a key,
	 * the brace follows " : " directly.
	 */
	public void onObjectStart() {
		if (lastNewLine) {
			printIdent();
		}
		partPrinter.onPrintDelimiters("{\n");
		indent += INDENT;
		lastNewLine = true;
	}

	public void onObjectEnd() {
		indent -= INDENT;
		printIdent();
		partPrinter.onPrintDelimiters("}\n");
		lastNewLine = true;
	}

	public void onArrayStart() {
		partPrinter.onPrintDelimiters("[\n");
		indent += INDENT;
		lastNewLine = true;
	}

	public void onArrayEnd() {
		indent -= INDENT;
		printIdent();
		partPrinter.onPrintDelimiters("]\n");
		lastNewLine = true;
	}

	public void onKey(TokenizedJson.TokenizedJsonKey key) {
		printIdent();
		partPrinter.onPrintKey(quoteKey(key.getKey()), key.isExcluded());
		partPrinter.onPrintDelimiters(" : ");
		lastNewLine = false;
	}

	/**
	 * No indent is printed here, since a plain value follows its key on the same line. idValue is
	 * the first token, quoted, and is set only for compound values with at least one token.
	 */
	public void onValue(TokenizedJson.TokenizedJsonKey key, TokenizedJson.TokenizedJsonValue value) {
		String svalue = quoteValue(value != null ? value.getValue() : null);
		String idValue = null;
		if (value != null && value.isCompound() && value.getTokens().size() > 0) {
			idValue = quoteValue(value.getTokens().get(0));
		}
		partPrinter.onPrintValue(svalue, idValue, value != null && value.isExcluded());
		partPrinter.onPrintValueTokens(value != null ? value.getTokens() : Collections.emptyList(), key);
		partPrinter.onPrintDelimiters( "\n");
		lastNewLine = true;
	}

	public void onArrayValue(TokenizedJson.TokenizedJsonKey key, TokenizedJson.TokenizedJsonValue value) {
		printIdent();
		onValue(key, value);
	}

	private void printIdent() {
		partPrinter.onPrintDelimiters(IntStream.range(0, indent).mapToObj(i -> " ").collect(Collectors.joining("")));
	}

	private String quoteKey(String value) {
		return '"' + value.replace("\"", "\\\"") + '"';
	}

	/**
	 * Strings are wrapped in double quotes with inner quotes backslash-escaped, null becomes null,
	 * and other objects use String.valueOf, so 42 prints as 42.
	 */
	private String quoteValue(Object value) {
		if (value == null) {
			return "null";
		} else if (value instanceof String) {
			return '"' + ((String) value).replace("\"", "\\\"") + '"';
		} else {
			return String.valueOf(value);
		}
	}
}
