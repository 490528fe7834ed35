/*
 * Maps source strings to target strings under a table name, with a default value used for null
 * input and checked add and remove operations.
 */
package com.alvitra.omf.mapper;

import com.alvitra.omf.ObjectMediationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecodeTable {

    private String name;
    private String defaultValue;
    private Map<String, String> decodeTable = new HashMap<>();

    protected DecodeTable() {}

    public DecodeTable(String tableName, String defaultValue) {
        this.name = tableName;
        this.defaultValue = defaultValue;
    }

    public void setName(String name) { this.name = name; }
    public String getName() { return name; }

    public void setDefault(String defaultValue) { this.defaultValue = defaultValue; }
    public String getDefault() { return defaultValue; }

    /**
     * Duplicate keys are rejected with code 3030, unlike initTable, whose putAll silently
     * overwrites existing entries.
     */
    public void addElement(String fromValue, String toValue) throws ObjectMediationException {
        if(decodeTable.containsKey(fromValue)) {
            throw new ObjectMediationException(3030, "Source value '" + fromValue + "' already exists.");
        } else {
            decodeTable.put(fromValue, toValue);
        }
    }

    public void removeElement(String fromValue) throws ObjectMediationException {
        if(!decodeTable.containsKey(fromValue)) {
            throw new ObjectMediationException(3031, "Source value '" + fromValue + "' does not exist.");
        } else {
            decodeTable.remove(fromValue);
        }
    }

    /**
     * Only null input yields the default; an unknown key returns the literal "undefined", so with
     * {"A"->"Alpha"} and default "X", decode(null) is "X" and decode("B") is "undefined".
     */
    public String decode(String fromValue) {
        if(fromValue == null) {
            return defaultValue;
        } else {
            return decodeTable.containsKey(fromValue) ? decodeTable.get(fromValue) : "undefined";
        }
    }

    /**
     * Same lookup as decode, but an unknown non-null key throws code 3031, the same code
     * removeElement uses.
     */
    public String assertDecode(String fromValue) throws ObjectMediationException {
        if(fromValue == null) {
            return defaultValue;
        } else {
            if(decodeTable.containsKey(fromValue)) {
                return decodeTable.get(fromValue);
            } else {
                throw new ObjectMediationException(3031, "Source value '" + fromValue + "' does not exist.");
            }
        }
    }

    public void initTable(Map<String, String> table) {
        decodeTable.putAll(table);
    }

    public void clearTable() {
        decodeTable.clear();
    }

    /**
     * Returns a copy of the keys, so changing it leaves the table as it was; the order follows
     * HashMap iteration and is not fixed.
     */
    public List<String> listElements() {
        return new ArrayList<>(decodeTable.keySet());
    }
}
