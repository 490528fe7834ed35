/*
 * Lists the type keywords the SDO body lexer recognises, each constant taking its token text from
 * the matching entry in Types.
 */
package com.alvitra.runtime.mf.operation.edl.parser;

import com.alvitra.sef.evtrigger.function.types.Types;
import com.alvitra.tools.lexer.TokenType;

public enum SdoBodyTokenType implements TokenType
{
    STRING(Types.STRING.getName()),
    INT(Types.INT.getName()),
    /**
     * INTEGER and BIGINTEGER take the aliases of INT and BIGINT, so both spellings of those types
     * lex as tokens.
     */
    INTEGER(Types.INT.getAlias()),
    SHORT(Types.SHORT.getName()),
    LONG(Types.LONG.getName()),
    FLOAT(Types.FLOAT.getName()),
    DOUBLE(Types.DOUBLE.getName()),
    BIGDECIMAL(Types.BIGDECIMAL.getName()),
    BIGINT(Types.BIGINT.getName()),
    BIGINTEGER(Types.BIGINT.getAlias()),
    BOOLEAN(Types.BOOLEAN.getName()),
    CHAR(Types.CHAR.getName()),
    BYTE(Types.BYTE.getName()),
    DATE(Types.DATE.getName()),
    SQL_DATE(Types.SQL_DATE.getName()),
    SQL_TIMESTAMP(Types.SQL_TIMESTAMP.getName()),
    EVENT(Types.EVENT.getName()),
    OBJECT(Types.OBJECT.getName()),
    LIST(Types.LIST.getName()),
    MAP(Types.MAP.getName()),
    ENTRY(Types.ENTRY.getName());

    private String value = null;
    private boolean isDelimiter = false;
    private boolean isCaseSensitive = false;

    private SdoBodyTokenType()
    {
        this("");
    }

    /**
     * Every constant uses this one-argument constructor, so all are case-insensitive
     * non-delimiters; the no-argument form would give an empty value.
     */
    private SdoBodyTokenType(String value)
    {
        this(value, false);
    }

    private SdoBodyTokenType(String value, boolean isCaseSensitive)
    {
        this(value, isCaseSensitive, false);
    }

    private SdoBodyTokenType(String value, boolean isCaseSensitive, boolean isDelimiter)
    {
        this.value = value;
        this.isCaseSensitive = isCaseSensitive;
        this.isDelimiter = isDelimiter;
    }

    public String getValue()
    {
        return value;
    }

    public boolean isDelimiter()
    {
        return isDelimiter;
    }

    public boolean isCaseSensitive()
    {
        return isCaseSensitive;
    }
}
