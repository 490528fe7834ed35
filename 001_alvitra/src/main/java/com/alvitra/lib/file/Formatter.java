package com.alvitra.lib.file;

import java.text.ParseException;

/**
 * Converts the value of a record field: parse turns the text read from a file into a value of the
 * field type, format turns a value into the text written to a file. Both leave null as null.
 *
 * @param <T> the type of the values the field holds
 */
public interface Formatter<T> {

	/**
	 * A value that already has the field type is returned as it is, so parsing twice gives the
	 * same value.
	 */
	T parse(Object value) throws ParseException;

	String format(Object value);
}
