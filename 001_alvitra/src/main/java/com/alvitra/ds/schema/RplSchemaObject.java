package com.alvitra.ds.schema;

import com.alvitra.ds.core.DataspaceStoreState;
import com.alvitra.ds.state.DataspaceStateHolder;

/**
 * A schema object whose body is written in RPL: a routine, an actor, an event trigger. Such an
 * object keeps a state of its own, which turns suspect when its body no longer compiles.
 */
public interface RplSchemaObject extends SchemaObject {

    /** Stops the object from running until it is enabled again. */
    void disable();

    /** Marks the object invalid, with the error that made it so. */
    void invalidate(String lastError);

    /** Returns the own state of the object. */
    DataspaceStateHolder getStateHolder();

    DataspaceStateHolder aggregateStateHolder();

    /** Returns the name under which the given state of the object is shown. */
    String getStateName(DataspaceStoreState state);
}
