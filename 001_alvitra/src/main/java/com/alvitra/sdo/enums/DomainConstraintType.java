package com.alvitra.sdo.enums;

/**
 * Defines the domain constraint type values.
 */
public enum DomainConstraintType
{
	/**
	 * Declaration order fixes ordinal() values, so append rather than insert.
	 */
	UNDEFINED,
    BYTE,
    SHORT,
    INTEGER,
    LONG,
    FLOAT,
    DOUBLE,
    BIG_DECIMAL,
    STRING,
    DATE,
    MIXED
}
