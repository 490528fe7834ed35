package com.alvitra.ds.stable.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Two-way map between int codes and strings for category columns, with a usage count per code.
 * An entry is dropped when its count falls to zero. A null string is a valid entry, standing for
 * the missing value.
 */
public class DictionaryMap {

    /**
     * Approximate bytes per entry for the boxed key, the usage count and the map entries.
     */
    private static final long ENTRY_SIZE = 3 * 32 + 16;

    private Map<Integer, String> keyToValue = new HashMap<>();
    private Map<String, Integer> valueToKey = new HashMap<>();
    private Map<Integer, Integer> usages = new HashMap<>();

    public DictionaryMap() {
    }

    public DictionaryMap(DictionaryMap other) {
        keyToValue.putAll(other.keyToValue);
        valueToKey.putAll(other.valueToKey);
        usages.putAll(other.usages);
    }

    /**
     * Returns the string of the code, or null when the code is unknown.
     */
    public String get(int key) {
        return keyToValue.get(key);
    }

    /**
     * Returns the code of the string, or -1 when the string is unknown.
     */
    public int get(String value) {
        Integer key = valueToKey.get(value);
        return key != null ? key : -1;
    }

    /**
     * Adds a new entry used once.
     */
    public void put(int key, String value) {
        keyToValue.put(key, value);
        valueToKey.put(value, key);
        usages.put(key, 1);
    }

    public void incrementUsages(int key) {
        usages.computeIfPresent(key, (k, count) -> count + 1);
    }

    /**
     * Unknown codes, such as -1 for a removed row, are ignored.
     */
    public void decrementUsages(int key) {
        Integer count = usages.get(key);
        if (count == null) {
            return;
        }
        if (count > 1) {
            usages.put(key, count - 1);
        } else {
            usages.remove(key);
            valueToKey.remove(keyToValue.remove(key));
        }
    }

    public Collection<String> categories() {
        return valueToKey.keySet();
    }

    public Map<Integer, String> keyToValueMap() {
        return keyToValue;
    }

    public Map<String, Integer> valueToKeyMap() {
        return valueToKey;
    }

    public int size() {
        return keyToValue.size();
    }

    public long sizeInMemoryData() {
        long result = 0;
        for (String value : keyToValue.values()) {
            result += TypeUtils.stringSize(value) + ENTRY_SIZE;
        }
        return result;
    }

    /**
     * Adds the bucket arrays of the three maps to the entries.
     */
    public long sizeInMemoryFull() {
        return sizeInMemoryData() + 3L * 4 * Math.max(16, keyToValue.size() * 4 / 3);
    }

    public void clear() {
        keyToValue.clear();
        valueToKey.clear();
        usages.clear();
    }

    /**
     * Rebuilds the maps, which releases the buckets left over from removed entries.
     */
    public void trimToSize() {
        keyToValue = new HashMap<>(keyToValue);
        valueToKey = new HashMap<>(valueToKey);
        usages = new HashMap<>(usages);
    }
}
