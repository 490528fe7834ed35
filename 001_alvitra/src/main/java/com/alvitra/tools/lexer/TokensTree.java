/*
 * Maps token text to a value, split by case sensitivity and by single characters versus longer
 * strings. Case-sensitive entries are tried first; case-insensitive ones are stored under
 * lowercased characters or CIString keys. tokenMaxLength is the longest key stored and lets
 * callers bound their delimiter scans.
 */
package com.alvitra.tools.lexer;

import com.alvitra.lib.utils.CIString;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class TokensTree<T> {

	private Map<String, T> stringTokensCaseSentitive = new ConcurrentHashMap<String, T>();
	private Map<Character, T> characterTokensCaseSentitive = new ConcurrentHashMap<Character, T>();

	private Map<CIString, T> stringTokens = new ConcurrentHashMap<CIString, T>();
	private Map<Character, T> characterTokens = new ConcurrentHashMap<Character, T>();

	private int tokenMaxLength = 0;

	public void put(String key, T value, boolean isCaseSensitive) {
		if (isCaseSensitive) {
			if (key.length() == 1) {
				characterTokensCaseSentitive.put(key.charAt(0), value);
			} else {
				stringTokensCaseSentitive.put(key, value);
			}
		} else {
			if (key.length() == 1) {
				characterTokens.put(Character.toLowerCase(key.charAt(0)), value);
			} else {
				stringTokens.put(new CIString(key), value);
			}
		}
		if (tokenMaxLength < key.length()) {
			tokenMaxLength = key.length();
		}
	}

	public boolean containsKey(char key) {
		return get(key) != null;
	}

	public boolean containsKey(String key) {
		return get(key) != null;
	}

	public T get(char key) {
		T result = characterTokensCaseSentitive.get(key);
		if (result == null) {
			// Case-insensitive characters were stored lowercased, so the key is lowercased to
			// match.
			if (Character.isLowerCase(key)) {
				result = characterTokens.get(key);
			} else {
				result = characterTokens.get(Character.toLowerCase(key));
			}
		}
		return result;
	}

	/**
	 * Keys longer than any stored key return null at once; one-character keys use the character
	 * maps.
	 */
	public T get(String key) {
		if (key.length() > tokenMaxLength) {
			return null;
		}
		if (key.length() == 1) {
			return get(key.charAt(0));
		}
		T result = stringTokensCaseSentitive.get(key);
		if (result == null) {
			result = stringTokens.get(new CIString(key));
		}
		return result;
	}

	public int getTokenMaxLength() {
		return tokenMaxLength;
	}
}
