/*
 * Concrete named list; all behaviour comes from AbstractStatementValueList.
 */
package com.alvitra.slex.lang.value;

public class StatementValueList extends AbstractStatementValueList {

    public StatementValueList(String name) {
        super(name);
    }

}
