package com.alvitra.lib.file;

/**
 * BINARY and BINARY_POSITIONAL fail validateAndInit, which rejects them as not supported yet.
 */
public enum FileFormat {
    BINARY,
    BINARY_POSITIONAL,//positional and one record type
    CSV,//delimited with unescaped one record type
    DELIMITED,//delimited with escaped one record type
    POSITIONAL,//positional and one record type
    POSITIONAL_RECORD_TYPE,//positional and one record type selected by field at position(integers)
    POSITIONAL_MULTI_RECORD_TYPE,//each record has it's own length (read each record separately)
    DELIMITED_REGEXP//delimited with regexp pattern and one record type that uses regexp groups
}
