package com.alvitra.lib.file;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Base of the record definitions that hold fields. A typed record (RecordTypeDefinition) maps its
 * fields to the paths of a semantic type, an untyped one (UntypedRecordTypeDefinition) gives each
 * field a data type and reads a record as the list of its field values, in field order.
 */
public abstract class AbstractRecordTypeDefinition extends FileDescriptorRecord {

	private String description = "";

	private List<RecordField> fields = new ArrayList<>();

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The fields in definition order, which is the order of the values of a delimited line and of
	 * an untyped record object.
	 */
	public List<RecordField> getFields() {
		return fields;
	}

	public void setFields(List<RecordField> fields) {
		this.fields = fields;
	}

	/**
	 * The fields ordered by their start position, the order in which they lie on a positional
	 * line. Fields with the same start keep their definition order.
	 */
	public List<RecordField> getSortedFields() {
		return fields.stream().sorted(Comparator.comparingInt(RecordField::getStart)).collect(Collectors.toList());
	}

	/**
	 * The first field with the given name, or null if the record has none.
	 */
	public RecordField getField(String fieldName) {
		return fields.stream().filter(f -> Objects.equals(f.getFieldName(), fieldName)).findFirst().orElse(null);
	}

	/**
	 * The zero based position of the first field with the given name, or -1 if the record has none.
	 */
	public int getRecordFieldPosition(String fieldName) {
		for (int i = 0; i < fields.size(); i++) {
			if (Objects.equals(fields.get(i).getFieldName(), fieldName)) {
				return i;
			}
		}
		return -1;
	}

	public void addRecordField(RecordField field) {
		fields.add(field);
	}

	/**
	 * Inserts the field at the zero based position, shifting the fields from there on.
	 */
	public void addRecordField(int index, RecordField field) {
		fields.add(index, field);
	}

	/**
	 * Removes the first field with the given name; a name no field has changes nothing.
	 */
	public void deleteRecordField(String fieldName) {
		int position = getRecordFieldPosition(fieldName);
		if (position != -1) {
			fields.remove(position);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		AbstractRecordTypeDefinition that = (AbstractRecordTypeDefinition) o;
		return Objects.equals(description, that.description) && Objects.equals(fields, that.fields);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), description, fields);
	}
}
