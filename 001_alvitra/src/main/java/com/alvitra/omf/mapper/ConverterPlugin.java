package com.alvitra.omf.mapper;

/**
 * A pluggable one-way conversion from TFrom to TTo; failures are reported as ConverterException
 * rather than unchecked errors.
 */
public interface ConverterPlugin<TFrom, TTo> {

    /**
     * Gets the converter plugin version.
     *
     * @return Version number
     */
    int getVersion();

    /**
     * Gets the converter plugin description.
     *
     * @return Plugin description
     */
    String getDescription();

    /**
     * Converts source object type to target object type.
     *
     * @param from  Source object to be converted
     * @return      Target converted object
     *
     * @throws ConverterException   Conversion exception generated
     */
    TTo convert(TFrom from) throws ConverterException;
}
