package com.alvitra.sef.trace.record;

/**
 * Parses one named fragment of a log record.
 */
public interface FragmentParser<T> {

    /**
     * Name under which the timestamp fragment is registered and stored.
     */
    String TIMESTAMP_PARSER_NAME = "timestamp";

    /**
     * @return name of the parser, used as the key of the parsed fragment value.
     */
    String getName();

    /**
     * @return the index of the group in the record regexp that holds this fragment.
     */
    int getRegexpGroupIndex();

    /**
     * @param string string fragment taken from the log record
     * @return the parsed value
     */
    T parse(String string);
}
