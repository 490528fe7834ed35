/*
 * Token kind contract: fixed text, delimiter flag, case sensitivity.
 */
package com.alvitra.tools.lexer;

public interface TokenType {
	public boolean isDelimiter();
	public boolean isCaseSensitive();
	public String getValue();
}
