/*
 * Represents a dataspace schema in a dump. The constructor keeps the schema's DDL with
 * schema-qualified names replaced by plain names. load creates the target dataspace from that DDL
 * when it does not exist, renaming it if the target name differs, or reuses an existing one unless
 * the loader asks for a new one. It then leaves the session pointed at that dataspace.
 */
package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.session.Session;

import java.io.InputStream;

public class SchemaDef extends SchemaObjectDef {
    public SchemaDef(SchemaObject object, String schemaName) {
        super(object);
        // With a null schemaName, statementName and sql stay as the superclass set them.
        if (schemaName != null) {
            statementName = schemaName;
            if (object.getSQL() != null) {
                sql = DumpLoadUtil.replaceSchemaQualifiedNameByName(object.getSQL(schemaName), object);
            }
        }
    }

    @Override
    public SchemaObject load(SchemaLoader loader, Session session, InputStream input) throws Exception {
        String dsName = loader.dataspaceName;

        loader.logger.log("    Loading schema '" + dsName + "'...\n");

        DataspaceSchema currentSchema = session.dataspaceStore.schemaManager.findSchema(dsName);

        if (currentSchema == null) {
            // The DDL is only rewritten when the target name differs from the dumped one.
            if (!name.equals(dsName)) {
                String escapedDsName = "[" + dsName + "]";
                // Rename the dataspace in the DDL, whether or not its name is bracketed
                String pre = "DATASPACE";
                String post = "TYPE";
                // For name "sales" and dsName "test", "DATASPACE sales TYPE" becomes "DATASPACE
                // [test] TYPE"; the match needs single spaces exactly as shown.
                sql = sql.replace(pre + " " + name + " " + post, pre + " " + escapedDsName + " " + post);
                sql = sql.replace(pre + " [" + name + "] " + post, pre + " " + escapedDsName + " " + post);
            }

            loader.logger.log("      Creating schema '" + dsName + "'... OK\n");

            Result result = session.executeDirectStatement(sql);
            if (result.isError()) {
                throw result.getException();
            }
            // Looked up again because executing the DDL does not return the schema object.
            currentSchema = session.dataspaceStore.schemaManager.findSchema(dsName);
        } else {
            // An existing dataspace is an error only when the loader requires a new one; otherwise
            // the dump loads into it.
            if (loader.isNew()) {
                throw new DataspaceException("Specified dataspace name '" + dsName + "' already exists.");
            }
        }

        // Unlike SchemaComparator, nothing here restores the previous dataspace, so the caller's
        // session stays switched.
        session.setCurrentDataspaceName(currentSchema.getObjectName());
        session.setSDSRuntimeSession(false);

        return currentSchema;
    }
}
