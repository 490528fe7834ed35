/*
 * Describes one field of a record layout: its name, description, converter name, format, position
 * range, spaths, data type, default value, trimming, nullability and null indicator, plus a
 * formatter kept at run time. The positional writer in this package treats start and end as
 * one-based inclusive columns, so a field with start 5 and end 8 fills indexes 4 to 7 of the
 * output. The spaths array is replaced by a new, resized copy on every add or remove. The
 * formatter is transient and takes no part in equals or hashCode.
 */
package com.alvitra.lib.file;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Record field definition class.
 * Displays field position and reference to converter
 * used for conversion.
 */
public class RecordField {

	/**
	 * Text properties start as empty strings rather than null, so callers reading them before any
	 * setter is called get "".
	 */
	private String fieldName = "";
	private String description = "";

	// optional. Set this value and override converter name in field level only if
	// you need to change default converter setup.
	private String converterName = "";

	private String format = "";
	
	private int start;
	private int end;

	private String[] spaths;

	private String dataType;

	// Field default value.
	private String defaultValue;

	// Whitespace trimming, null when not set on the field.
	private Boolean autotrimWhitespaces = null;

	/**
	 * Defaults to true, and isNullable also reads a null value as true, so only an explicit false
	 * makes the field non-nullable.
	 */
	private Boolean nullable = true;

	private String nullIndicator = null;

	// Using internal transient to store the formatter for the field.
	private transient Formatter<?> formatter;

	/**
	 * No-argument constructor; every property is filled in through setters.
	 */
	public RecordField() {}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getConverterName() {
		return converterName;
	}

	public void setConverterName(String converterName) {
		this.converterName = converterName;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public String[] getSpaths() {
		return spaths;
	}

	/**
	 * Quotes each entry and joins them with commas, so {"a","b"} gives 'a','b', while a null array
	 * gives "".
	 */
	public String getSpathsString() {
		if (spaths == null) {
			return "";
		}

		return Arrays.asList(getSpaths()).stream().map(s -> "'"+s+"'").collect(Collectors.joining(","));

	}
		
	public void setSpaths(String[] spaths) {
		this.spaths = spaths;
	}

	/**
	 * Each call allocates an array one longer and copies the old entries into it, so the new spath
	 * always ends up last; a null array becomes a one-element array.
	 */
	public void addSpath(String spath) {
		if (spaths == null) {
			spaths = new String[1];
			spaths[0] = spath;
		} else {
			String[] newSpaths = new String[spaths.length + 1];
			System.arraycopy(spaths, 0, newSpaths, 0, spaths.length);
			newSpaths[spaths.length] = spath;
			spaths = newSpaths;
		}
	}

	/**
	 * Builds an array one shorter by copying the entries before index and then the entries after
	 * it. For example, with length 3 and index 1, entry 0 is kept and entry 2 moves to position 1.
	 */
	public void removeSpath(int index) {
		if (spaths == null || spaths.length < 1) {
			throw new IllegalArgumentException("Spaths are empty. Nothing to remove.");
		}

		if (index >= spaths.length) {
			throw new IllegalArgumentException("Specified index "+index+" out of spaths bounds.");
		}

		String[] newSpaths = new String[spaths.length - 1];

		System.arraycopy(spaths, 0, newSpaths, 0, index);
		if (index < spaths.length) {
			System.arraycopy(spaths, index + 1, newSpaths, index, spaths.length - index - 1);
		}
		spaths = newSpaths;
	}

	/**
	 * Removes only the first entry equal to spath; if no entry matches, the array is left
	 * unchanged.
	 */
	public void removeSpath(String spath) {
		if (spaths == null || spaths.length < 1) {
			throw new IllegalArgumentException("Spaths are empty. Nothing to remove.");
		}

		for (int i = 0; i < spaths.length; i++) {
			if (spaths[i].equals(spath)) {
				removeSpath(i);
				break;
			}
		}

	}
	public String getDataType() {
		return dataType;
	}

	/**
	 * constructs data type string to pass to create table method
	 * @return -
	 */
	public String getDataTypeForDescribe() {

		// Only "decimal", compared after trimming and ignoring case, is widened, so " Decimal "
		// returns "decimal(128,0)". Any other value, including null, is returned as is.
		if (dataType != null) {
			if (dataType != null) {
				if (dataType.trim().equalsIgnoreCase("decimal")) {
					return "decimal(128,0)";
				}
			}
		}

		return dataType;

	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * Sets other formatter that should be used for the field.
	 * @param formatter
	 */
	public void setFormatter(Formatter<?> formatter) {
		this.formatter = formatter;
	}

	/**
	 * Get formatter defined for field.
	 * @return
	 */
	public Formatter<?> getFormatter() {
		return formatter;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Boolean getAutotrimWhitespaces() {
		return autotrimWhitespaces;
	}

	public void setAutotrimWhitespaces(Boolean autotrimWhitespaces) {
		this.autotrimWhitespaces = autotrimWhitespaces;
	}

	public boolean isNullable() {
		return (nullable == null) ? true : nullable;
	}

	public void setNullable(Boolean nullable) {
		this.nullable = nullable;
	}

	public String getNullIndicator() {
		return nullIndicator;
	}

	public void setNullIndicator(String nullIndicator) {
		this.nullIndicator = nullIndicator;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof RecordField)) return false;
		RecordField that = (RecordField) o;
		// Compares every stored property except the transient formatter; spaths are compared by
		// content and order.
		return start == that.start &&
				end == that.end &&
				autotrimWhitespaces == that.autotrimWhitespaces &&
				Objects.equals(fieldName, that.fieldName) &&
				Objects.equals(description, that.description) &&
				Objects.equals(converterName, that.converterName) &&
				Objects.equals(format, that.format) &&
				Arrays.equals(spaths, that.spaths) &&
				Objects.equals(dataType, that.dataType) &&
				Objects.equals(defaultValue, that.defaultValue) &&
				Objects.equals(nullable, that.nullable) &&
				Objects.equals(nullIndicator, that.nullIndicator);
	}

	@Override
	public int hashCode() {
		// Hashes the same properties equals compares, with spaths folded in by content, so equal
		// fields get equal hash codes.
		int result = Objects.hash(fieldName, description, converterName, format, start, end, dataType, defaultValue, autotrimWhitespaces, nullable, nullIndicator);
		result = 31 * result + Arrays.hashCode(spaths);
		return result;
	}
}
