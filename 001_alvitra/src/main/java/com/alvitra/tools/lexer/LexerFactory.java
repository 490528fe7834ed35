/*
 * Creates Lexers over a buffer and caches one LexerContext per custom token type, so each type's
 * enum is scanned and validated once. A null type falls back to DummyTokenType, which has no
 * constants, so only the common tokens apply.
 */
package com.alvitra.tools.lexer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LexerFactory {

	public enum DummyTokenType implements TokenType {
		;
		@Override
		public boolean isDelimiter() {
			return false;
		}

		@Override
		public String getValue() {
			return null;
		}

		@Override
		public boolean isCaseSensitive() {
			return true;
		}
	}

	/**
	 * Shared by all callers and threads; entries are never removed.
	 */
	private static Map<Class<?>, LexerContext<?>> lexerContextes = new ConcurrentHashMap<Class<?>, LexerContext<?>>();

	public static Lexer<DummyTokenType> createLexer(String buffer) throws LexerException {
		return createLexer(null, buffer);
	}

	public static <T extends TokenType> Lexer<T> createLexer(Class<T> customTokenType) throws LexerException {
		return createLexer(customTokenType, "");
	}

	@SuppressWarnings("unchecked")
	public static <T extends TokenType> Lexer<T> createLexer(Class<T> customTokenType, String buffer)
			throws LexerException {
		if (customTokenType == null) {
			customTokenType = (Class<T>) (Class<?>) DummyTokenType.class;
		}
		LexerContext<T> lexerContext = (LexerContext<T>) lexerContextes.get(customTokenType);
		if (lexerContext == null) {
			// Double-checked creation locked on the class object, so concurrent first calls build
			// one context per type without blocking other types.
			synchronized (customTokenType) {
				lexerContext = (LexerContext<T>) lexerContextes.get(customTokenType);
				if (lexerContext == null) {
					lexerContext = new LexerContext<T>(customTokenType);
					lexerContextes.put(customTokenType, lexerContext);
				}
			}
		}
		return new Lexer<T>(lexerContext, buffer);
	}
}
