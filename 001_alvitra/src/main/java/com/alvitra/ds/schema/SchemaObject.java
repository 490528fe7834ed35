package com.alvitra.ds.schema;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.constraint.ReferenceLink;
import com.alvitra.ds.schema.event.Actor;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.trigger.RecompiledTrigger;
import org.hsqldb.lib.OrderedHashSet;

/**
 * An object of a dataspace: a table, a collection, a routine, a trigger, a server and so on.
 * The constants are the object type ids that names and lookups use.
 */
public interface SchemaObject {

    int CATALOG            = 1;
    int SCHEMA             = 2;
    int TABLE              = 3;
    int COLLECTION         = 4;
    int VIEW               = 5;
    int CONSTRAINT         = 6;
    int ASSERTION          = 7;
    int SEQUENCE           = 8;
    int TRIGGER            = 9;
    int COLUMN             = 10;
    int TRANSITION         = 11;
    int GRANTEE            = 12;
    int TYPE               = 13;
    int DOMAIN             = 14;
    int CHARSET            = 15;
    int COLLATION          = 16;
    int FUNCTION           = 17;
    int PROCEDURE          = 18;
    int ROUTINE            = 19;
    int CURSOR             = 20;
    int INDEX              = 21;
    int LABEL              = 22;
    int VARIABLE           = 23;
    int PARAMETER          = 24;
    int SPECIFIC_ROUTINE   = 25;
    int WRAPPER            = 26;
    int SERVER             = 27;
    int SUBQUERY           = 28;
    int REPLICA            = 29;
    int TIMER              = 30;
    int JOB                = 31;
    int ACTOR              = 32;
    int REPLICATION_SOURCE = 34;
    int SEMANTIC_TYPE      = 35;
    int EVENT              = 36;
    int REFERENCE_LINK     = 37;
    int TEXT_INDEX         = 38;
    int FILE_DESCRIPTOR    = 39;
    int CONNECTION_FACTORY = 40;
    int FACETS             = 41;
    int ASPECTS            = 42;
    int KNODE_TYPE         = 43;
    int KLINK_TYPE         = 44;
    int KGRAPH_TYPE        = 45;
    int KGRAPH_INSTANCE    = 46;

    int getObjectType();

    NameManager.ObjectName getObjectName();

    NameManager.ObjectName getSchemaName();

    NameManager.ObjectName getCatalogName();

    Grantee getOwner();

    /** Returns the names of the objects this one depends on. */
    OrderedHashSet getReferences();

    /** Returns the objects that are created and dropped together with this one. */
    OrderedHashSet getComponents();

    /** Resolves the definition of the object against the objects that exist now. */
    void compile(Session session, SchemaObject parentObject);

    /** Returns the statement that creates the object. */
    String getSQL();

    /** Returns the statement that creates the object under the given statement name. */
    String getSQL(String name);

    long getChangeTimestamp();

    /**
     * Returns the statement that creates the object in the dataspace with the given statement
     * name.
     */
    default String getSQLInSchema(String schemaName) {
        return getSQL(getObjectName().getSchemaQualifiedStatementName(schemaName));
    }

    /**
     * Returns the state of the object together with the states of the objects it depends on.
     * An object that keeps no state is online.
     */
    default DataspaceStateHolder aggregateStateHolder() {
        return new DataspaceStateHolder();
    }

    /**
     * Returns the state that the dataspace checks, the one of {@link #aggregateStateHolder()}.
     */
    default DataspaceStateHolder aggregateObjectStateHolder() {
        return aggregateStateHolder();
    }

    /**
     * Compiles the object again after objects it depends on have changed. Actors, reference
     * links and triggers go through their own recompilation, which also restores whether they
     * run; any other object is compiled again.
     */
    default void recompileObject(Session session) {

        if (this instanceof Actor) {
            ((Actor) this).recompileActor(session);
        } else if (this instanceof ReferenceLink) {
            ((ReferenceLink) this).recompileReferenceLink(session);
        } else if (this instanceof RecompiledTrigger) {
            ((RecompiledTrigger) this).recompileTrigger(session);
        } else {
            compile(session, null);
        }
    }
}
