/*
 * Holds the token vocabulary for one custom TokenType enum: its constants are split into delimiter
 * and literal TokensTrees when built, and lookups check these next to the static CommonTokenType
 * tables. The Lexer asks it whether text is a delimiter starting or ending at a position and turns
 * scanned text into tokens. Building rejects custom constants with a null or empty value and,
 * through validate, any token value used twice across common and custom types.
 */
package com.alvitra.tools.lexer;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
class LexerContext<T extends TokenType> {
	
	private Class<?> customTokenTypeClass;
	
	/**
	 * Custom constants keyed by their value, each with its own case sensitivity.
	 */
	private TokensTree<Enum<?>> customLiterals = new TokensTree<Enum<?>>();
	private TokensTree<Enum<?>> customDelimiters = new TokensTree<Enum<?>>();
	
	
	LexerContext(Class<?> customTokenTypeClass) throws LexerException {
		this.customTokenTypeClass = customTokenTypeClass;
		for (Enum<?> e : (Enum<?>[])customTokenTypeClass.getEnumConstants()) {
			TokenType tokenType = (TokenType) e;
			if (tokenType.getValue() == null || tokenType.getValue().length() == 0) {
				throw new LexerException("Custom token cannot has null or empty value. Token name " + e.name() + ".");
			}
			if (tokenType.isDelimiter()) {
				customDelimiters.put(tokenType.getValue(), e, tokenType.isCaseSensitive());
			} else {
				customLiterals.put(tokenType.getValue(), e, tokenType.isCaseSensitive());
			}
		}
		validate();
	}
	
	/**
	 * Values are compared as exact strings, so 'and' and 'AND' count as different; common values
	 * are entered first, so a custom value equal to one of them is reported as the duplicate.
	 */
	void validate() {
		//	Check that there is no duplicate token value
		Set<String> tokens = new HashSet<String>();
		for(CommonTokenType tokenType: CommonTokenType.values()) {
			if (tokenType.getValue() == null || tokenType.getValue().length() == 0) {
				continue;
			}
			if (!tokens.add(tokenType.getValue())) {
				throw new RuntimeException("Duplicate common token value " + tokenType.name() + "(" + tokenType.getValue() + ").");	
			}
		}
		for (Enum<?> e : (Enum<?>[])customTokenTypeClass.getEnumConstants()) {
			TokenType tokenType = (TokenType) e;
			if (tokenType.getValue() == null || tokenType.getValue().length() == 0) {
				continue;
			}
			if (!tokens.add(tokenType.getValue())) {
				throw new RuntimeException("Duplicate custom " + customTokenTypeClass.getSimpleName() + " token value "
						+ e.name() + "(" + tokenType.getValue() + ").");
			}
		}
	}
	
	public Class<?> getCustomTokenType() {
		return customTokenTypeClass;
	}
	
	/**
	 * Single-character check, used on a token's first character.
	 */
	public boolean isDelimiter(char c) {
		return
		customDelimiters.containsKey(c) || 
		CommonTokenType.delimiters.containsKey(c);

	}
	
	public boolean isDelimiter(String word) {
		return
		customDelimiters.containsKey(word) ||
		CommonTokenType.delimiters.containsKey(word);

	}
	
	public boolean isLiteral(String word) {
		return customLiterals.containsKey(word) || CommonTokenType.literals.containsKey(word);
	}
	
	/**
	 * Tests whether buffer[start..end], end inclusive, is exactly a delimiter, custom first then
	 * common; a table is skipped when the span is longer than its longest key. Example: start 4
	 * and end 5 test the two characters at 4 and 5.
	 */
	public boolean isDelimiterAtBegin(String buffer, int start, int end) {
		boolean isDelimiter = false;
		String delimiter = null;
		int len = end - start + 1;
		if (len <= customDelimiters.getTokenMaxLength()) {
			delimiter = buffer.substring(start, end + 1);
			isDelimiter = customDelimiters.containsKey(delimiter);
		}
		if (!isDelimiter && len <= CommonTokenType.delimiters.getTokenMaxLength()) {
			if (delimiter == null) {
				delimiter = buffer.substring(start, end + 1);
			}
			isDelimiter = (CommonTokenType.delimiters.containsKey(delimiter));
		}
		return isDelimiter;
	}
	
	/**
	 * Tries each suffix ending at end, from length 1 up to the longest delimiter and never
	 * reaching before start, and returns the length of the longest that is a delimiter, or 0; for
	 * a<= with end on '=' and both = and <= defined, the result is 2.
	 */
	public int isDelimiterAtEnd(String buffer, int start, int end) {
		int delimiterLength = 0;
		for (int i = 0; i < getDelimiterMaxLength() && end - i >= start; i++) {
			Enum<?> tmpTokenType = null;
			String delimiter = buffer.substring(end - i, end + 1);
			tmpTokenType = customDelimiters.get(delimiter);
			if (tmpTokenType == null) {
				tmpTokenType = CommonTokenType.delimiters.get(delimiter);
			}
			if (tmpTokenType != null) {
				delimiterLength = i + 1;
			}
		}
		return delimiterLength;
	}
	
	public int getDelimiterMaxLength() {
		return customDelimiters.getTokenMaxLength() > CommonTokenType.delimiters.getTokenMaxLength()
				? customDelimiters.getTokenMaxLength()
				: CommonTokenType.delimiters.getTokenMaxLength();
	}
	
	/**
	 * Custom delimiters win over common ones with the same text; unknown text throws.
	 */
	public Token<T> createDelimiter(String delimiter) throws LexerException {
		Enum<?> tokenType = customDelimiters.get(delimiter);
		if (tokenType == null) {
			tokenType = CommonTokenType.delimiters.get(delimiter);
		}
		if (tokenType != null) {
			return new Token<T>((TokenType) tokenType);
		}
		throw new LexerException("Delimiter '" + delimiter + "' doesn't exist.");
	}
	
	/**
	 * Common literals are tried before custom ones, the reverse of createDelimiter; unmatched text
	 * becomes a plain LITERAL carrying the scanned text.
	 */
	public Token<T> createLiteral(String literal) {
		Enum<?> tokenType = CommonTokenType.literals.get(literal);
		if (tokenType == null) {
			tokenType = customLiterals.get(literal);
		}
		if (tokenType != null) {
			return new Token<T>((TokenType) tokenType, literal);
		}
		return new Token<T>(CommonTokenType.LITERAL, literal);
	}
}
