package com.alvitra.lib.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A container for values associated with wildcard patterns. Values can be retrieved either by specifying a pattern or by specifying the
 * precise key they were stored with.
 *
 * A key matches a pattern if key is a proper prefix of pattern, i.e. key.length() < pattern.length() && pattern.startsWith(key).
 */
public class WildcardMap<TValue> {
    /**
     * The stored wildcard character is never consulted in matching here. Keys are grouped by their
     * first character so lookups scan only one bucket.
     */
    private final char wildcard;
    private Map<Character, Map<String, TValue>> values = null;

    public WildcardMap(char wildcard) {
        this.wildcard = wildcard;
        values = new HashMap<>();
    }

    public WildcardMap(WildcardMap<TValue> other) {
        this.wildcard = other.wildcard;
        // The copy is shallow: the inner group maps are shared with the other map, so puts and
        // removes through either map affect both.
        this.values = new HashMap<>(other.values);
    }

    public char getWildcard() {
        return wildcard;
    }
    /**
     * Gets values associated with keys matching given pattern.
     *
     * @param pattern wildcard pattern.
     *
     * @return a list of values associated with keys matching given pattern or null if no keys are found.
     */
    public List<TValue> get(String pattern) {
        List<TValue> result = new ArrayList<>();
        // An empty pattern throws StringIndexOutOfBoundsException, and the same holds for the
        // other key methods.
        Map<String, TValue> valuesGroup = values.get(pattern.charAt(0));
        if (valuesGroup != null) {
            for (Map.Entry<String, TValue> entry : valuesGroup.entrySet()) {
                if (equals(pattern, entry.getKey())) {
                    result.add(entry.getValue());
                }
            }
        }
        // Returns null rather than an empty list when nothing matches.
        return result.isEmpty() ? null : result;
    }

    /**
     * Gets value associated with specific key.
     *
     * @param key to be matched against.
     *
     * @return a value associated with key or null if no key specified is found. Note that this is the actual value stored.
     */
    public TValue getByKey(String key) {
        Map<String, TValue> valuesGroup = values.get(key.charAt(0));
        return valuesGroup != null ? valuesGroup.get(key) : null;
    }

    /**
     * Adds pair (key, value).
     */
    public void put(String key, TValue value) {
        char valuesGroupKey = key.charAt(0);
        Map<String, TValue> valuesGroup = values.get(valuesGroupKey);
        if (valuesGroup == null) {
            valuesGroup = new HashMap<>();
            values.put(valuesGroupKey, valuesGroup);
        }
        valuesGroup.put(key, value);
    }

    /**
     * Removes all (key, value) pairs where key matches pattern.
     *
     * @param pattern: pattern to be used for removal: pairs (key, value) where pattern matches key are removed.
     */
    public void remove(String pattern) {
        // Keys are collected first and removed afterwards to avoid a
        // ConcurrentModificationException during iteration.
        Map<String, TValue> valuesGroup = values.get(pattern.charAt(0));
        if (valuesGroup != null) {
            List<String> removedKeys = new ArrayList<>();
            for (Map.Entry<String, TValue> entry : valuesGroup.entrySet()) {
                if (equals(pattern, entry.getKey())) {
                    removedKeys.add(entry.getKey());
                }
            }
            for (String key : removedKeys) {
                valuesGroup.remove(key);
            }
            // Empty groups are dropped so that isEmpty() stays accurate.
            if (valuesGroup.isEmpty()) {
                values.remove(pattern.charAt(0));
            }
        }
    }

    /**
     * Removes the value associated with specified key.
     *
     * @param key: key to be used for removal.
     */
    public void removeByKey(String key) {
        char valuesGroupKey = key.charAt(0);
        Map<String, TValue> valuesGroup = values.get(valuesGroupKey);
        if (valuesGroup != null) {
            valuesGroup.remove(key);
            if (valuesGroup.isEmpty()) {
                values.remove(valuesGroupKey);
            }
        }
    }

    /**
     * Get all values except these with keys matching a pattern.
     *
     * @param pattern whose matching keys are excluded.
     *
     * @return values for all keys that do not match pattern or null if no such values are found.
     */
    public List<TValue> getNegated(String pattern) {
        char valuesGroupKey = pattern.charAt(0);
        List<TValue> result = new ArrayList<>();
        for (Map.Entry<Character, Map<String, TValue>> groupEntry : values.entrySet()) {
            // Keys in other groups start with a different character, so none of them can be a
            // prefix of the pattern and all are included.
            if (groupEntry.getKey() != valuesGroupKey) {
                result.addAll(groupEntry.getValue().values());
            } else {
                Map<String, TValue> valuesGroup = groupEntry.getValue();
                for (Map.Entry<String, TValue> entry : valuesGroup.entrySet()) {
                    if (!equals(pattern, entry.getKey())) {
                        result.add(entry.getValue());
                    }
                }
            }
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Gets whether a specific key is present in the container.
     *
     * @param key for which presence should be checked.
     *
     * @return true if specified key is present; otherwise it returns false.
     */
    public boolean containsKey(String key) {
        Map<String, TValue> valuesGroup = values.get(key.charAt(0));
        return valuesGroup != null && valuesGroup.containsKey(key);
    }

    /**
     * Gets whether the container is empty.
     *
     * @return true if the container is empty; otherwise it returns false.
     */
    public boolean isEmpty() {
        return values.isEmpty();
    }

    private boolean equals(String pattern, String key) {
        // A key matches only as a strict prefix: key "ab" matches pattern "abc", but not "ab"
        // itself.
        return key.length() < pattern.length() && pattern.startsWith(key);
    }
}
