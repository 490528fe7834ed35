/*
 * Reports a token mismatch with the token read, the token expected and the buffer text before the
 * token read.
 */
package com.alvitra.tools.lexer;

public class UnexpectedTokenException extends LexerException {

	private Token<?> readToken;
	private Token<?> expectedToken;
	private String processedBuffer;

	public UnexpectedTokenException(Token<?> readToken, Token<?> expectedToken, String processedBuffer) {
		this.readToken = readToken;
		this.expectedToken = expectedToken;
		this.processedBuffer = processedBuffer;
	}

	/**
	 * Built on each call, e.g. Unexpected token LITERAL(x), expected LITERAL(y), after 'text'.
	 */
	@Override
	public String getMessage() {
		return "Unexpected token " + readToken.getTokenName() + "(" + readToken.getValue()
				+ "), expected " + expectedToken.getTokenName() + "("
				+ expectedToken.getValue() + "), after '" + processedBuffer + "'.";
	}
}
