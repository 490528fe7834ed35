/*
 * Writes each printed part straight to a PrintStream, either one supplied by the caller or one
 * over an in-memory buffer whose text getText returns. Keys and values are written as they come,
 * ignoring the excluded flag and id value, and a value's tokens follow it after an arrow.
 */
package com.alvitra.omf.json.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * JSON text printer. Has two modes: to print into a string
 * or into a {@code PrintStream}.
 */
public class SimpleTokenizedJsonPartPrinter implements TokenizedJsonPartPrinter {
	private final PrintStream printStream;
	/**
	 * Set only by the no-argument factory; getText uses it to tell buffering mode from
	 * pass-through mode.
	 */
	private ByteArrayOutputStream byteArrayOutputStream;

	private SimpleTokenizedJsonPartPrinter(PrintStream printStream) {
		this.printStream = printStream;
	}

	private SimpleTokenizedJsonPartPrinter(ByteArrayOutputStream byteArrayOutputStream) {
		this.byteArrayOutputStream = byteArrayOutputStream;
		this.printStream = new PrintStream(byteArrayOutputStream);
	}

	public static SimpleTokenizedJsonPartPrinter of(PrintStream printStream) {
		return new SimpleTokenizedJsonPartPrinter(printStream);
	}

	public static SimpleTokenizedJsonPartPrinter of() {
		return new SimpleTokenizedJsonPartPrinter(new ByteArrayOutputStream());
	}

	@Override
	public void onPrintDelimiters(String value) {
		printStream.append(value);
	}

	@Override
	public void onPrintKey(String value, boolean isExcluded) {
		printStream.append(value);
	}

	@Override
	public void onPrintValue(String value, String idValue, boolean isExcluded) {
		printStream.append(value);
	}

	@Override
	public void onPrintValueTokens(List<String> tokens, TokenizedJson.TokenizedJsonKey key) {
		// With tokens ["a", "b"] this appends "   --->    a,b"; an empty list leaves just the
		// arrow.
		printStream.append("   --->    ");
		printStream.append(tokens.stream().collect(Collectors.joining(",")));
	}

	public String getText() {
		if (byteArrayOutputStream == null) {
			throw new RuntimeException("TextTokenizedJsonPrinter doesn't store string");
		}

		try {
			return byteArrayOutputStream.toString(StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
