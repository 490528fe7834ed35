package com.alvitra.ds.schema.procedure;

/**
 * Container for a value to be appended to a directory table.
 */
public class AppendValueToDirectoryTableExpression {

    /**
     * Held as given, with no copy or check, so a null value stays null.
     */
    private Object appendValue;

    public AppendValueToDirectoryTableExpression(Object appendValue) {
        this.appendValue = appendValue;
    }

    public Object getAppendValue() {
        return appendValue;
    }

}
