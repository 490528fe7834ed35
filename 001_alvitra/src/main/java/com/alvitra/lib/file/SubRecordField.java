/*
 * Extends a record field with a key position range and a map of record type definitions for
 * repeated or embedded types. Equality and hashing are inherited, so they cover only the base
 * field properties.
 */
package com.alvitra.lib.file;

import java.util.HashMap;
import java.util.Map;

/**
 * Sub type field inherits field properties from {@link RecordField}
 * It creates to support repetable types or micro types in the limiting file structure.
 */
public class SubRecordField extends RecordField {

	private int keyFieldStart = 0;
	private int keyFieldEnd = 0;
	private Map<String, RecordTypeDefinition> subRecords = new HashMap<>();

	public int getKeyFieldStart() {
		return keyFieldStart;
	}

	public void setKeyFieldStart(int subTypeStart) {
		this.keyFieldStart = subTypeStart;
	}

	public int getKeyFieldEnd() {
		return keyFieldEnd;
	}

	public void setKeyFieldEnd(int subTypeEnd) {
		this.keyFieldEnd = subTypeEnd;
	}

	public Map<String, RecordTypeDefinition> getSubRecords() {
		return subRecords;
	}

	public void setSubRecords(Map<String, RecordTypeDefinition> subRecords) {
		this.subRecords = subRecords;
	}

	public void addSubRecord(String key, RecordTypeDefinition rtd) {
		// Adding under a key that is already present replaces the earlier definition.
		this.subRecords.put(key, rtd);
	}
	
	public void removeRecord(String key) {
		this.subRecords.remove(key);
	}

	public FileDescriptorRecord getRecord(String subRecordKey) {
		// Searches the definitions by their own type key, not by the map key; if several share a
		// type key, HashMap order decides which one is returned.
		return subRecords.values().stream().filter(r -> r.getTypeKey().equals(subRecordKey)).findFirst().orElse(null);
	}
}
