/*
 * Holds the serializable definition of one schema object (its type code, name, statement name and
 * SQL) and drives its dump, load, alter and comparison. Loading looks the object up in the
 * session's current dataspace. It then either executes the definition through the loader or, in
 * merge or replace mode, calls mergeAction to drop and recreate the object. load2 later runs the
 * loader's second statement for the same definition. Subclasses change behaviour through the empty
 * before/after hooks, skip, mergeAction and the comparison methods.
 */
package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.session.Session;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Base schema object class.
 */
public class SchemaObjectDef implements Serializable {

    public int type;
    public String name;
    public String statementName;
    public String sql;
    /**
     * Transient, so the live object is not part of the serialized form. The constructor, load and
     * load2 set it.
     */
    public transient SchemaObject object;
    /**
     * Carries extra settings; mergeAction reads 'cascadeDrop' from it.
     */
    public Map<String, Object> parameters = new HashMap<>();
    public List<SchemaObjectDef> subDefs = new ArrayList<>();
    protected Timestamp createdTimestamp;
    protected Timestamp modifiedTimestamp;

    /**
     * Reads type and names from the object, so the object must not be null. sql stays null when
     * the object has no SQL, and getOrLoadObjectDefinition then fetches it on demand.
     */
    public SchemaObjectDef(SchemaObject object) {
        this.object = object;
        type = object.getObjectType();
        name = object.getObjectName().name;
        statementName = object.getObjectName().statementName;

        if (object.getSQL() != null) {
			// replace schema-qualified names with plain names
        	sql = DumpLoadUtil.replaceSchemaQualifiedNameByName(object.getSQL(), object);
        }
    }

    /**
     * Writes the object definition as script to the output stream.
     */
    public void dump(SchemaDumper dumper, Session session, OutputStream output) throws Exception {
        String typeName = StringUtils.capitalize(ObjectType.getNameByCode(object.getObjectType()));
        dumper.logger.log("    Processing " + typeName + " '" + object.getObjectName().name + "'... ");
        dumper.logger.log("OK\n");
        // The hooks run in the order beforeDump, write, afterDump, so a subclass can write to the
        // same stream directly before or after the definition.
        beforeDump(dumper, session, output);
        dumper.writeObjectDefinition(output, this);
        afterDump(dumper, session, output);
    }
    /**
     * Executes the script.
     * An existing object is replaced only if the loader merges or replaces with truncate; otherwise loading fails.
     */
    public SchemaObject load(SchemaLoader loader, Session session, InputStream input) throws Exception {
        // Both the lookup and the creation use the session's current dataspace name, which
        // loadDataspace may have switched to the target dataspace.
        String currentDataspaceName = session.getCurrentDataspaceName().name;

        loader.logger.log("    Loading "+ typeNameLogTmpl() +"... \n");
        beforeLoad(loader, session, input);

        SchemaObject currentObject = null;
        try {
            // findSchemaObject serves as the existence check. After creation, getSchemaObject
            // reads the new object back by the same name, dataspace and type.
            currentObject = session.dataspaceStore.schemaManager.findSchemaObject(name, currentDataspaceName, type);
            if (currentObject == null) {
                loader.logger.log("      Creating "+ typeNameLogTmpl() +"... ");
                // no such object, execute object definition as usual
                Result result = loader.executeObjectStatement(this);
                if (result == null || result.isError()) {
                    throw result.getException();
                }
                currentObject = session.dataspaceStore.schemaManager.getSchemaObject(name, currentDataspaceName, type);
                loader.logger.log("OK\n");
            } else {
                String typeName = StringUtils.capitalize(ObjectType.getNameByCode(currentObject.getObjectType()));
                // In DEFAULT or NEW mode, an existing object stops the load with this exception.
                if (loader.isMerge() == false && loader.isReplaceWithTruncate() == false) {
                    throw new DataspaceException(typeName + " object '" + name + "' already exists.");
                }

                if (loader.isMerge() || loader.isReplaceWithTruncate()) {
                    SchemaObject mergedObject = mergeAction(loader, session, input);
                    // A null result, which ServerDef returns, keeps the existing object as the
                    // result.
                    if (mergedObject != null) {
                        currentObject = mergedObject;
                    }
                }
            }
        } finally {
            // The field is set even when an exception escapes: it becomes null if creation failed,
            // or the existing object if merging failed.
            object = currentObject;
        }
        // afterLoad runs only when the object was found or created without an exception.
        afterLoad(loader, session, input);
        return currentObject;
    }
    /**
     * Executes the second (altering) statement of the object.
     */
    public SchemaObject load2(SchemaLoader loader, Session session) throws Exception {
        String currentDataspaceName = session.getCurrentDataspaceName().name;

        SchemaObject currentObject = null;
        try {
            loader.logger.log("      Altering " + typeNameLogTmpl() + "... ");
            // Runs the definition's second statement. SchemaLoader calls this for deferred
            // definitions once a later object has loaded.
            Result result = loader.executeObjectStatement2(this);
            if (result == null || result.isError()) {
                throw result.getException();
            }
            currentObject = session.dataspaceStore.schemaManager.getSchemaObject(name, currentDataspaceName, type);
            loader.logger.log("OK\n");
        } finally {
            // As in load, the field is set even on failure, in which case it becomes null.
            object = currentObject;
        }
        return currentObject;
    }

    protected SchemaObject mergeAction(SchemaLoader loader, Session session, InputStream input) throws Exception {
        String currentDataspaceName = session.getCurrentDataspaceName().name;

        loader.logger.log("      Dropping "+ typeNameLogTmpl() +"... OK\n");

        // cascadeDrop defaults to false when the parameter is absent.
        boolean isCascadeDrop = (Boolean) parameters.getOrDefault("cascadeDrop", false);
        // The object is dropped and then created again from the same definition, and the newly
        // created object is read back by name, dataspace and type.
        loader.dropSchemaObject(name, type, isCascadeDrop);

        loader.logger.log("      Creating "+ typeNameLogTmpl() +"... OK\n");

        Result result = loader.executeObjectStatement(this);
        if (result == null || result.isError()) {
            throw result.getException();
        }

        return session.dataspaceStore.schemaManager.getSchemaObject(name, currentDataspaceName, type);
    }

    /**
     * Used by subclasses whose mergeAction keeps the existing object. It only logs.
     */
    protected void mergeSkip(SchemaLoader loader) throws Exception {
        loader.logger.log("      Creating "+ typeNameLogTmpl() +"... Skipped\n");
    }

    /**
     * Called before the object is loaded.
     */
    public void beforeLoad(SchemaLoader loader, Session session, InputStream input) throws Exception {

    }
    /**
     * Called after the object is loaded.
     */
    public void afterLoad(SchemaLoader loader, Session session, InputStream input) throws Exception {

    }

    /**
     * Called before the object is dumped.
     */
    public void beforeDump(SchemaDumper dumper, Session session, OutputStream output) throws Exception {

    }

    public void afterDump(SchemaDumper dumper, Session session, OutputStream output) throws Exception {

    }

    /**
     * Builds the label used in log lines. For example, with name 'orders' the result is the type
     * name for the code, a space, then 'orders' in single quotes.
     */
    public String typeNameLogTmpl() {
        return ObjectType.getNameByCode(type) + " '" + name + "'";
    }

    /**
     * Skips this object in the input stream.
     */
    public void skip(AbstractSchemaSerializationReader loader, Session session, InputStream input) throws Exception {

    }
    /**
     * Compares this object with the matching object in the current dataspace.
     * Returns OK if both definitions are the same, NOK if they differ, MISSING_IN_TARGET_DATASPACE if the lookup fails.
     */
    public SchemaComparator.SchemaComparatorResult compare(AbstractSchemaSerializationReader comparator, Session session, InputStream input) throws Exception {
        // For type code 2, the target is found with findSchema by the current dataspace's name;
        // other types are looked up by name, dataspace and type. A null lookup makes
        // SchemaObjectDefFactory.get throw at its type-code test. That exception lands in the
        // catch and reports MISSING_IN_TARGET_DATASPACE, as does any other exception in this
        // block.
        try {
            // find appropriate object in the database schema
            SchemaObject databaseObject = null;
            if (type == 2) {
                databaseObject = session.dataspaceStore.schemaManager.findSchema(session.currentDataspace.name);
            } else {
                databaseObject = session.dataspaceStore.schemaManager.findSchemaObject(name, session.currentDataspace.name, type);
            }
            // statementName is passed only when this is a SchemaDef, where the factory uses it as
            // the schema name.
            SchemaObjectDef databaseObjectDef = SchemaObjectDefFactory.get(databaseObject, this instanceof SchemaDef ? statementName : null);

            // compare object definitions
            if (doCompare(session, databaseObjectDef)) {
                return new SchemaComparator.SchemaComparatorResult(
                        SchemaComparator.SchemaComparatorResult.SchemaComparatorStatus.OK,
                        type,
                        name);
            } else {
                // The NOK result pairs the dump's SQL and timestamp (modified when set, otherwise
                // created) with the database object's definition and timestamp.
                return new SchemaComparator.SchemaComparatorResult(
                        SchemaComparator.SchemaComparatorResult.SchemaComparatorStatus.NOK,
                                type,
                                name,
                                sql,// old definition
                                databaseObjectDef.getOrLoadObjectDefinition(session),// new definition
                                modifiedTimestamp != null ? modifiedTimestamp : createdTimestamp,// old timestamp
                                databaseObjectDef.getOrLoadObjectLastModifiedTimestamp(session)// new timestamp
                            );
            }
        } catch(Exception error) {
            // missing object in the database schema
            return new SchemaComparator.SchemaComparatorResult(
                    SchemaComparator.SchemaComparatorResult.SchemaComparatorStatus.MISSING_IN_TARGET_DATASPACE,
                    type,
                    name);
        }
    }

    protected boolean doCompare(Session session, SchemaObjectDef databaseObjectDef) {
        // Plain string equality. When the database side is built by this class's constructor, both
        // sides have had schema-qualified names replaced in the same way before the comparison.
        return sql.equals(databaseObjectDef.getOrLoadObjectDefinition(session));
    }

    public String getOrLoadObjectDefinition(Session session) {
        // Falls back to the schema manager only when the constructor found no SQL on the object.
        if (sql == null) {
            // load the definition from the database
            return session.dataspaceStore.schemaManager.loadObjectDefinition(session, object);
        }
        return sql;
    }

    public Timestamp getOrLoadObjectLastModifiedTimestamp(Session session) {
        // Returns null, so a NOK result's database timestamp is null unless a subclass overrides
        // this.
        return null;
    }
}
