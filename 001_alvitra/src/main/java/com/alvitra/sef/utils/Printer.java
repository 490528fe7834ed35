package com.alvitra.sef.utils;

/**
 * A utility to output source code using appropriate indents.
 */
public class Printer {

	/**
	 * Underlying string buffer
	 */
	private StringBuilder builder;

	/**
	 * Current indent level
	 */
	private int indent = 0;

	/**
	 * Constructs a printer with its own buffer
	 */
	public Printer() {
		// Each default printer owns a fresh buffer; the other constructor shares the caller's
		// buffer, so output is interleaved with any other writer of it.
		this.builder = new StringBuilder();
	}

	/**
	 * Constructs a printer with a given buffer
	 * @param builder String buffer
	 */
	public Printer(StringBuilder builder) {
		this.builder = builder;
	}

	/**
	 * Outputs a new line
	 * @return Same printer
	 */
	public Printer newline() {
		builder.append("\n");
		return this;
	}

	/**
	 * Outputs a string with an appropriate indent
	 * @param str String to output
	 * @return Same printer
	 */
	public Printer add(String str) {
		// Indent is only written by add, so append continues the current line without
		// re-indenting. Valid levels are 0 to 9, and each level adds eight spaces.
		builder.append(INDENTS[indent]).append(str);
		return this;
	}

	/**
	 * Appends a string to the current position
	 * @param str String to append
	 * @return Same printer
	 */
	public Printer append(String str) {
		builder.append(str);
		return this;
	}

	/**
	 * Increase the current indent
	 */
	public void increaseIndent() {
		// There is no upper bound; going past level 9 makes the next add throw
		// ArrayIndexOutOfBoundsException.
		indent++;
	}

	/**
	 * Decrease the current indent
	 */
	public void decreaseIndent() {
		// There is no lower bound; decreasing below zero makes the next add throw.
		indent--;
	}

	/**
	 * Convert the buffer to a result string
	 * @return String consisting of all that the printer has printed
	 */
	public String result() {
		return builder.toString();
	}

	/**
	 * Array of indent strings
	 */
	private final static String[] INDENTS = {
		"",
		"        ",
		"                ",
		"                        ",
		"                                ",
		"                                        ",
		"                                                ",
		"                                                        ",
		"                                                                ",
		"                                                                        "
	};

}
