/*
 * Checked exception for lexing failures, such as unterminated strings.
 */
package com.alvitra.tools.lexer;

public class LexerException extends Exception {

	LexerException() {
		;
	}
	
	public LexerException(String message) {
		super(message);
	}

}
