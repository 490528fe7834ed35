/*
 * Wraps a collection for schema dump and load. At construction it captures the collection's
 * creation SQL without its schema qualifier, and records the memory model in the parameters map
 * when there is one. On dump, afterDump follows the definition with the collection's rows through
 * CollectionUtil, and that row stream always ends with a -1 marker. On load, afterLoad either
 * inserts those rows or skips them; skip and compare also consume them, so the input stays aligned
 * with the next object. The load overload rewrites the name and memory model before the inherited
 * load runs.
 */
package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.ds.core.MemoryModel;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.parser.Tokens;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.session.Session;

import java.io.InputStream;
import java.io.OutputStream;

public class CollectionDef extends SchemaObjectDef {

    /**
     * Holds the same object as the inherited object field, typed as Collection; being transient,
     * it is left out of Java serialization of this definition.
     */
    public transient Collection collection;

    public CollectionDef(Collection object) {
        super(object);
        this.collection = object;
        // getSQL can return several statements, so they are joined with ";\n" into one script.
        String[] sqls = ((Collection) (this.object)).getSQL(new OrderedHashSet(),
                                                    new OrderedHashSet());
        sql = String.join(";\n", sqls);
        // Swapping the schema-qualified statement name for the bare one means the stored script no
        // longer names the source schema.
        sql =
                sql.replace(this.object.getObjectName().getSchemaQualifiedStatementName(),
                            this.object.getObjectName().getStatementName());
        MemoryModel model = object.getMemoryModel();
        // replaceMemoryModel relies on this entry and does nothing when it is absent.
        if (model != null) {
            parameters.put("memoryModel", model.name());
        }
    }

    public SchemaObject load(SchemaLoader loader, Session session, InputStream inFromServer,
            int newMemoryModel, String newName) throws Exception {
        // Both rewrites change sql and the names before the inherited load uses this definition; a
        // null name or a model of -1 leaves that part unchanged.
        replaceName(newName);
        replaceMemoryModel(newMemoryModel);
        return this.load(loader, session, inFromServer);
    }

    @Override
    public void afterLoad(SchemaLoader schemaLoader, Session session, InputStream inFromServer) throws Exception {
        super.afterLoad(schemaLoader, session, inFromServer);
        // With noData the rows are still in the stream and must be consumed, otherwise the next
        // object would be read from inside them.
        if (schemaLoader.noData) {
            CollectionUtil.skipData(schemaLoader, inFromServer, (Collection)object);
            schemaLoader.logger.log(" Skipped");
        } else {
            this.loadData(schemaLoader, session, inFromServer);
        }
    }

    protected long loadData(SchemaLoader schemaLoader, Session session, InputStream inFromServer) throws Exception {
        // In truncate-replace mode the existing collection is emptied first, so the loaded rows
        // replace its contents rather than add to them.
        if (schemaLoader.isReplaceWithTruncate()) {
            schemaLoader.logger.log("      Truncate before data loading... ");
            session.executeDirectStatement("truncate collection " + object.getObjectName().statementName);
            schemaLoader.logger.log(" OK\n");
        }

        schemaLoader.logger.log("      Loading data... ");

        // The returned count of inserted rows feeds both the loader's statistics and the log line.
        long l = CollectionUtil.readData(schemaLoader, this, inFromServer, (Collection) object);
        schemaLoader.addDataLoadStats((Collection) object, l);
        schemaLoader.logger.log(" Entries(" + DumpLoadUtil.formatNumber(l) + ") OK\n");
        return l;
    }

    @Override
    public void beforeDump(SchemaDumper schemaDumper, Session session, OutputStream outputStream) throws Exception {
        super.beforeDump(schemaDumper, session, outputStream);
    }

    @Override
    public void afterDump(SchemaDumper schemaDumper, Session session, OutputStream outputStream) throws Exception {
        super.afterDump(schemaDumper, session, outputStream);
        // The -1 end marker is written even without data, so the loader's read or skip loop always
        // finds an end.
        if (schemaDumper.isNoData())
            CollectionUtil.writeEnd(schemaDumper,outputStream);
        else
            this.dumpData(schemaDumper,outputStream);
    }

    protected long dumpData(SchemaDumper schemaDumper, OutputStream outputStream) throws Exception {
        schemaDumper.logger.log("    Processing Collection Data '" + object.getObjectName().name + "'...");
        // The progress monitor, when present, is woken only for the duration of the row write.
        if(schemaDumper.progressMonitor != null) schemaDumper.progressMonitor.wakeUp();
        long entriesNumber = CollectionUtil.writeData(schemaDumper, outputStream, collection);
        schemaDumper.addDataLoadStats(collection, entriesNumber);
        if(schemaDumper.progressMonitor != null) schemaDumper.progressMonitor.sleep();
        // The row count is kept as the "entries" parameter of this definition.
        this.parameters.put("entries", entriesNumber);
        schemaDumper.logger.log(" Entries(" + entriesNumber + ")");
        schemaDumper.logger.log(" OK\n");
        return entriesNumber;
    }

    @Override
    protected SchemaObject mergeAction(SchemaLoader schemaLoader, Session session,
                                       InputStream inFromServer) throws Exception {
        // Nothing to merge there just skip it
        mergeSkip(schemaLoader);
        return null;
    }

    @Override
    public void skip(AbstractSchemaSerializationReader schemaLoader, Session session, InputStream inFromServer) throws Exception {
        super.skip(schemaLoader, session, inFromServer);
        // When object is null, no row data is consumed here.
        if(object != null) {
            CollectionUtil.skipData(schemaLoader, inFromServer, (Collection) object);
        }
    }

    @Override
    public SchemaComparator.SchemaComparatorResult compare(AbstractSchemaSerializationReader comparator, Session session, InputStream inFromServer) throws Exception {
        // The finally block skips the rows even if the comparison throws, leaving the stream at
        // the next object.
        try {
            return super.compare(comparator, session, inFromServer);
        } finally {
            CollectionUtil.skipData(comparator, inFromServer, (Collection) object);
        }
    }

    protected void replaceName(String newName){
        // Example: with statementName "[old]" and newName "new", every "[old]" in sql becomes
        // "[new]", and name and statementName are updated to match.
        if(newName == null) return;
        this.sql = sql.replace(statementName, "[" + newName +"]");
        this.name = newName;
        this.statementName = "[" + newName + "]";
    }

    protected void replaceMemoryModel(int newMemoryModel){
        // -1 means keep the current model. Example: if the recorded memoryModel is "A" and the
        // keyword for newMemoryModel is "B", "CREATE A" in sql becomes "CREATE B" and the
        // parameter becomes "B". Nothing changes when the code has no keyword.
        if(newMemoryModel == -1) return;
        if(this.parameters.get("memoryModel") == null) return;
        String newMemoryModelStr = Tokens.getKeyword(newMemoryModel);
        if(newMemoryModelStr == null) return;
        this.sql = sql.replace("CREATE "+this.parameters.get("memoryModel"), "CREATE " + newMemoryModelStr);
        this.parameters.put("memoryModel", newMemoryModelStr);
    }

    public String getDumpSqlFroObject(SchemaObject schemaObject) {
        return object.getSQL();
    }
}
