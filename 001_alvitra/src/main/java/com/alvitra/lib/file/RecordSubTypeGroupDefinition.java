/*
 * Holds a group record whose sub type records are told apart by type key, together with the
 * position range of the sub key within a line. Type keys are kept unique: a whole list is checked
 * before it is stored, and a single record is checked before it is added. Lookups find a sub
 * record either by exact type key or by the first record whose key pattern matches. Removal works
 * by index or by the first record with a given key.
 */
package com.alvitra.lib.file;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Record group definition holding sub type records.
 */
public class RecordSubTypeGroupDefinition extends FileDescriptorRecord {
	
	/**
	 * Both positions stay 0 until they are set.
	 */
	private int subKeyFieldStart = 0;
	private int subKeyFieldEnd = 0 ;
	private List<FileDescriptorRecord> subRecords = new ArrayList<>();

	public int getSubKeyFieldStart() {
		return subKeyFieldStart;
	}

	public void setSubKeyFieldStart(int subTypeStart) {
		this.subKeyFieldStart = subTypeStart;
	}

	public int getSubKeyFieldEnd() {
		return subKeyFieldEnd;
	}
	
	public void setSubKeyFieldEnd(int subTypeEnd) {
		this.subKeyFieldEnd = subTypeEnd;
	}

	public List<FileDescriptorRecord> getSubTypeRecords() {
		return subRecords;
	}

	public void setSubTypeRecords(List<FileDescriptorRecord> subTypeRecords) {

		// A duplicate anywhere in the incoming list throws before assignment. For example, keys A,
		// B, A fail on the second A and leave the current list in place.
		Set<String> keys = new HashSet<>();

		for (FileDescriptorRecord r: subTypeRecords) {
			if (!keys.add(r.getTypeKey())) {
				throw new IllegalArgumentException("Sub type record list contain duplicate records for type key '"+r.getTypeKey()+"'.");
			}
		}

		this.subRecords = subTypeRecords;
	}

	/**
	 * Adds sub type record to the type
	 * @param rec - sub type {@see FileDescriptorRecord}
	 */
	public void addSubTypeRecord(FileDescriptorRecord rec) {
		checkSubTypeRecordExistance(rec);
		this.subRecords.add(rec);
	}

	/**
	 * Adds sub type record to the type on specified index.
	 * @param index - zero based sub type record list index.
	 * @param rec - record to be added.
	 */
	public void addSubTypeRecord(int index, FileDescriptorRecord rec) {
		// The key check runs first, so a duplicate is rejected even when the index is valid; a bad
		// index is then reported by List.add.
		checkSubTypeRecordExistance(rec);
		this.subRecords.add(index, rec);
	}

	private void checkSubTypeRecordExistance(FileDescriptorRecord rec) {
		// check if file descriptor already contains this type key
		for (FileDescriptorRecord temp: subRecords) {
			// Objects.equals treats two null keys as equal, so a second record without a key is
			// also rejected.
			if (Objects.equals(temp.getTypeKey(), rec.getTypeKey())) {
				throw new IllegalArgumentException("File descriptor already contain record for type key '" + rec.getTypeKey() + "'.");
			}
		}
	}

	public void removeSubTypeRecord(int idx) {
		this.subRecords.remove(idx);
	}

	public void removeSubTypeRecord(String rec) {
		Iterator<FileDescriptorRecord> it = this.subRecords.iterator();

		while (it.hasNext()) {

			FileDescriptorRecord value = it.next();

			// Stops after the first match; an unknown key leaves the list unchanged.
			if (Objects.equals(value.getTypeKey(), rec)) {
				it.remove();
				break;
			}

		}
	}

	public FileDescriptorRecord getSubTypeRecord(String subRecordKey) {
		return subRecords.stream().filter(r -> r.getTypeKey().equals(subRecordKey)).findFirst().orElse(null);
	}

	public FileDescriptorRecord getMatchedSubTypeRecord(String subRecordKey) {
		// Goes through the records in list order and returns the first whose pattern matches the
		// whole key, so when patterns overlap the earlier record wins; returns null if nothing
		// matches.
		return subRecords.stream().filter(r -> r.getKeyPattern().matcher(subRecordKey).matches()).findFirst().orElse(null);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof RecordSubTypeGroupDefinition)) return false;
		if (!super.equals(o)) return false;
		RecordSubTypeGroupDefinition that = (RecordSubTypeGroupDefinition) o;
		// The sub record lists are compared element by element, so the same records in a different
		// order are not equal.
		return subKeyFieldStart == that.subKeyFieldStart &&
				subKeyFieldEnd == that.subKeyFieldEnd &&
				Objects.equals(subRecords, that.subRecords);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), subKeyFieldStart, subKeyFieldEnd, subRecords);
	}
}
