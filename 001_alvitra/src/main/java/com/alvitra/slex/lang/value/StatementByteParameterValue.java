/*
 * Holds a named byte array and, in print, appends it to the builder as Base64 text, writing
 * nothing when the value is not present, not printable or null.
 */
package com.alvitra.slex.lang.value;

import com.alvitra.lib.utils.Base64;

/**
 * Named parameter holding bytes; it prints them as Base64 text.
 */
public class StatementByteParameterValue extends AbstractStatementValue {

    private byte[] value;

    public StatementByteParameterValue(String name, byte[] value) {
        super(name);
        this.value = value;
    }

    public void print(StringBuilder sb) {
        if (!isPresent()) {
            return;
        }

        if (!isPrintable()) {
            return;
        }

        if (value != null) {
            sb.append(Base64.encodeBytes(value));
        }
    }
}
