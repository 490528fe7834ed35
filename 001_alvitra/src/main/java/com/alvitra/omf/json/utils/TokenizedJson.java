/*
 * Holds a JSON object as an insertion-ordered map from keys to values, where each value is a
 * nested TokenizedJson, a list of values, or a leaf carrying tokens, an excluded flag and its
 * causes. print walks the tree depth-first and emits start, key, value and end events to a
 * TokenizedJsonPrinter, so the same tree can feed any printer. visitLeafs walks it the same way
 * and reports each leaf with its key's path.
 */
package com.alvitra.omf.json.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * JSON tree that keeps, for each value, the tokenized path(s) leading to it
 * from the corresponding JSON key(s).
 *
 * Each value may carry several tokens, so all the tokenized paths of a value
 * can be shown at once.
 */
@SuppressWarnings("serial")
public class TokenizedJson extends LinkedHashMap<TokenizedJson.TokenizedJsonKey, TokenizedJson.TokenizedJsonValue> {

	/**
	 * Key of a tokenized JSON object. Equality and hash code are based on the key name only.
	 */
public static class TokenizedJsonKey {
	private String key;
	private String path;
	private boolean isExcluded;
	private Set<String> causedBy;

	protected TokenizedJsonKey() {

	}

	private TokenizedJsonKey(String key, String path, boolean isExcluded, Set<String> causedBy) {
		this.key = key;
		this.path = path;
		this.isExcluded = isExcluded;
		this.causedBy = causedBy;
	}

	public String getKey() { return key; }
	public String getPath() { return path; }
	public boolean isExcluded() { return isExcluded; }
	public Set<String> getCausedBy() { return causedBy; }

	/**
	 * Only the name counts, so putting a key with the same name but a different path or flag
	 * replaces the value while the map keeps the first key object.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof TokenizedJsonKey that)) return false;
		return Objects.equals(key, that.key);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key);
	}

	public static TokenizedJsonKey of(String key, String path, boolean isExcluded, Set<String> causedBy) {
		return new TokenizedJsonKey(key, path, isExcluded, causedBy);
	}

	public static TokenizedJsonKey of(String key) {
		return new TokenizedJsonKey(key, null, false, null);
	}
}
public static class TokenizedJsonValue {
	private Object value;
	private boolean isExcluded;
	private boolean isTokenized;
	private boolean isCompound;
	private List<String> tokens;
	private Set<String> causedBy;

	protected TokenizedJsonValue() {

	}

	/**
	 * Node and array values leave tokens and causedBy null; only values made by of get a token
	 * list.
	 */
	private TokenizedJsonValue(TokenizedJson value) {
		this.value = value;
		this.isExcluded = false;
		this.isTokenized = false;
		this.isCompound = false;
	}

	private TokenizedJsonValue(ArrayList<Object> value) {
		this.value = value;
		this.isExcluded = false;
		this.isTokenized = false;
		this.isCompound = false;
	}

	private TokenizedJsonValue(Object value, boolean isExcluded, boolean isTokenized, boolean isCompound, List<String> tokens, Set<String> causedBy) {
		this.value = value;
		this.isExcluded = isExcluded;
		this.isTokenized = isTokenized;
		this.isCompound = isCompound;
		this.tokens = tokens;
		this.causedBy = causedBy;
	}

	public static TokenizedJsonValue valueNode() {
		return new TokenizedJsonValue(new TokenizedJson());
	}

	public static TokenizedJsonValue valueArray() {
		return new TokenizedJsonValue(new ArrayList<Object>());
	}

	/**
	 * The token array is copied into a new mutable list and a null array becomes an empty list, so
	 * getTokens is non-null for values made here.
	 */
	public static TokenizedJsonValue of(Object value, boolean isExcluded, boolean isTokenized, boolean isCompound, String[] tokens, Set<String> causedBy) {
		return new TokenizedJsonValue(value, isExcluded, isTokenized, isCompound, tokens != null ? new ArrayList(Arrays.asList(tokens)) : new ArrayList(), causedBy);
	}

	public boolean isNode() {
		return value instanceof TokenizedJson;
	}

	public boolean isArray() {
		return value instanceof ArrayList;
	}

	public TokenizedJson getNode() {
		return (TokenizedJson) value;
	}

	public ArrayList getArray() {
		return (ArrayList) value;
	}

	public Object getValue() { return value; }
	public boolean isExcluded() { return isExcluded; }
	public boolean isTokenized() { return isTokenized; }
	public boolean isCompound() { return isCompound; }
	public List<String> getTokens() { return tokens; }
	public Set<String> getCausedBy() { return causedBy; }
}

	public enum DisplayType {
		JSON_PLAIN,
		JSON_WITH_STRIKETHROUGH,
		JSON_WITH_TOKENS_AND_PATH,
		PATHS_TABLE
	}

	private DisplayType displayType = DisplayType.JSON_PLAIN;

	public DisplayType getDisplayType() { return displayType; }

	public TokenizedJson setDisplayType(DisplayType displayType) {
		this.displayType = displayType;
		return this;
	}

	/**
	 * Entries are printed in insertion order, each key before its value; nested nodes recurse
	 * through this same method and open their own braces.
	 */
	public <T extends TokenizedJsonPrinter> T print(T printer) {
		printer.onObjectStart();
		entrySet().stream()
				.forEach(e -> {
					printer.onKey(e.getKey());
					print(e.getKey(), e.getValue(), false, printer);
				});
		printer.onObjectEnd();
		return printer;
	}

	/**
	 * A null value inside an array is still reported through onArrayValue, which prints null;
	 * outside an array, nothing follows the key. Array elements are cast to TokenizedJsonValue, so
	 * an array may hold only those or null, and each element is printed with the enclosing array's
	 * key.
	 */
	private void print(TokenizedJsonKey key, TokenizedJsonValue value, boolean arrayValue, TokenizedJsonPrinter printer) {
		if (value == null) {
			if (arrayValue) {
				printer.onArrayValue(key, null);
			}
			return;
		}

		if (value.isNode()) {
			value.getNode().print(printer);
		} else if (value.isArray()) {
			printer.onArrayStart();
			value.getArray().forEach(n -> print(key, (TokenizedJsonValue) n, true, printer));
			printer.onArrayEnd();
		} else if (arrayValue) {
			printer.onArrayValue(key, value);
		} else {
			printer.onValue(key, value);
		}
	}

	public void visitLeafs(BiConsumer<String, Object> consumer) {
		entrySet().stream().forEach(e -> visitLeafs(consumer, e.getKey(), e.getValue()));
	}

	/**
	 * Arrays pass the array's key to their elements, so every leaf in one array is reported under
	 * the same path. Leaves hand over the raw value, not the quoted text.
	 */
	private void visitLeafs(BiConsumer<String, Object> consumer, TokenizedJsonKey key, TokenizedJsonValue value) {
		if (value.isNode()) {
			value.getNode().visitLeafs(consumer);
		} else if (value.isArray()) {
			value.getArray().forEach(n -> visitLeafs(consumer, key, (TokenizedJsonValue) n));
		} else {
			consumer.accept(key.getPath(), value.getValue());
		}
	}
}
