/*
 * Schema object definition whose SQL and timestamps come from the schema manager rather than from
 * the object itself. Before dumping, routine schemas get the create statement of their first
 * routine, and other objects get their stored definition. When compared against a database copy,
 * objects with type codes 17 and 19 have both SQL texts split into comment, signature and body.
 * Those parts are compared, ignoring the dataspace name in signatures.
 */
package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.ds.parser.FunctionCreatorWithAlter;
import com.alvitra.ds.parser.ParserRPL;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;

import java.io.OutputStream;
import java.sql.Timestamp;

public class RplSchemaDef extends SchemaObjectDef {
    public RplSchemaDef(SchemaObject object) {
        super(object);
    }

    @Override
    public void beforeDump(final SchemaDumper dumper, Session session, OutputStream output)
    throws Exception {
        // The superclass step runs first, so the SQL and timestamps set here overwrite anything it
        // assigned to them.
        super.beforeDump(dumper, session, output);

        if (object instanceof RoutineSchema) {
            sql = FunctionCreatorWithAlter.getFunctionCreateSql(session, ((RoutineSchema)object).routines[0]);
        } else {
            sql = session.dataspaceStore.schemaManager.loadObjectDefinition(session, object);
        }

        Pair<Timestamp, Timestamp> timestamps = session.dataspaceStore.schemaManager.loadObjectTimestamps(session, object);
        
        // When the manager has no timestamps, the existing created and modified values are kept.
        if (timestamps != null) {
            this.createdTimestamp = timestamps.first;
            this.modifiedTimestamp = timestamps.second;
        }
    }
        
    @Override
    protected boolean doCompare(Session session, SchemaObjectDef databaseObjectDef) {
        if (type != 17 && type != 19) {
            return super.doCompare(session, databaseObjectDef);
        }

        // The database side's SQL is obtained through its own getOrLoadObjectDefinition override.
        String databaseObjectDefSql = databaseObjectDef.getOrLoadObjectDefinition(session);
        
        ParserRPL.FunctionSyntaxSplitter thisSplitter = new ParserRPL.FunctionSyntaxSplitter(session);
        thisSplitter.reset(sql);
        thisSplitter.split();
        
        ParserRPL.FunctionSyntaxSplitter databaseObjectDefSplitter = new ParserRPL.FunctionSyntaxSplitter(session);
        databaseObjectDefSplitter.reset(databaseObjectDefSql);
        databaseObjectDefSplitter.split();
        
      // All three parts must match under StringUtils.equalsNullTrimSafe; signatures that differ
      // only in the dataspace prefix still compare equal.
      return StringUtils.equalsNullTrimSafe(thisSplitter.getComment(),
                   databaseObjectDefSplitter.getComment())
                && StringUtils.equalsNullTrimSafe(FunctionCreatorWithAlter.removeDataspaceNameFromCreateSignature(session, thisSplitter.getSignature()),
                          FunctionCreatorWithAlter.removeDataspaceNameFromCreateSignature(session, databaseObjectDefSplitter.getSignature()))
                        && StringUtils.equalsNullTrimSafe(thisSplitter.getRpl(),
                                 databaseObjectDefSplitter.getRpl());
        
    }

    @Override
    public String getOrLoadObjectDefinition(Session session) {
        // Always queries the schema manager, even when sql has already been set by beforeDump.
        return session.dataspaceStore.schemaManager.loadObjectDefinition(session, object);
    }

    @Override
    public Timestamp getOrLoadObjectLastModifiedTimestamp(Session session) {
        Pair<Timestamp, Timestamp> timestamps = session.dataspaceStore.schemaManager.loadObjectTimestamps(session, object);

        if (timestamps != null) {
            // Falls back to the creation time when no modification time is stored; a missing
            // timestamp pair yields null.
            return timestamps.second != null ? timestamps.second : timestamps.first;
        }

        return null;
    } 
}
