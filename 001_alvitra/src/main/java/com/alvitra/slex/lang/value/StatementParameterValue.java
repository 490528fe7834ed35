/*
 * A named statement value holding text, printed with optional delimiters and a prefix. It also
 * carries a dataspace-reference flag and a parameter class for callers.
 */
package com.alvitra.slex.lang.value;

import com.alvitra.slex.lang.parameter.AbstractParameter;

public class StatementParameterValue extends AbstractStatementValue {

    private String value = null;

    /**
     * Boxed so that null can mean no delimiter; setDelimiters always sets both.
     */
    private Character startDelimiter = null;
    private Character endDelimiter = null;
    private String prefix = null;

    private boolean isDataspaceReference = false;

    private Class<? extends AbstractParameter> parameterClass;

    public StatementParameterValue(String name, String value) {
        super(name);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the stored value when present, even if it is null; dflt is returned only when
     * absent.
     */
    public String getValue(String dflt) {
        if (isPresent()) {
            return value;
        } else {
            return dflt;
        }
    }

    /**
     * Parses with Integer.valueOf, so a present value that is not integer text throws
     * NumberFormatException.
     */
    public int getValue(int dflt) {
        if (isPresent()) {
            return Integer.valueOf(value);
        } else {
            return dflt;
        }
    }

    /**
     * Also marks the value present, so a placeholder from getParameter becomes printable once set.
     */
    public void setValue(String value) {
        this.value = value;
        setPresent(true);
    }

    public void setDelimiters(char startDelimiter, char endDelimiter) {
        this.startDelimiter = startDelimiter;
        this.endDelimiter = endDelimiter;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void print(StringBuilder sb) {
        if (!isPresent()) {
            return;
        }

        if (!isPrintable()) {
            return;
        }

        // The prefix goes inside the delimiters: with '[' and ']', prefix "@" and value "x", the
        // output is "[@x]".
        if (startDelimiter!=null) {
            sb.append(startDelimiter);
        }

        if (prefix!=null) {
            sb.append(prefix);
        }
        sb.append(value);

        if (endDelimiter!=null) {
            sb.append(endDelimiter);
        }
    }

    public boolean isDataspaceReference() {
        return isDataspaceReference;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public StatementParameterValue setDataspaceReference(boolean dataspaceReference) {
        isDataspaceReference = dataspaceReference;
        return this;
    }

    public void setParameterClass(Class<? extends AbstractParameter> parameterClass) {
        this.parameterClass = parameterClass;
    }

    public Class<? extends AbstractParameter> getParameterClass() {
        return parameterClass;
    }
}
