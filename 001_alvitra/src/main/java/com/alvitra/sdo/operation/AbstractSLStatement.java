package com.alvitra.sdo.operation;

import com.alvitra.sdo.CloneableDataObject;

/**
 * Base of the statements that operations parse and invoke. A statement carries the name of its
 * operation; subclasses add the parsed values the operation reads back in invoke. Statements are
 * data objects: they travel to other nodes inside SL requests and are cloned like any event data.
 *
 * @param <T> the session type the statement is invoked in
 */
public abstract class AbstractSLStatement<T> extends CloneableDataObject implements SLStatement<T> {

    private String name;

    protected AbstractSLStatement(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
