/*
 * Prepares a virtual table for a schema dump by rewriting its SQL text so that schema-qualified
 * names become plain names, first the names relative to the table and then those relative to its
 * server; loading adds nothing to the parent behaviour.
 */
package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.tspace.vtable.VirtualTableCollection;
import com.alvitra.ds.session.Session;

import java.io.InputStream;
import java.io.OutputStream;

public class VirtualTableDef extends SchemaObjectDef {

    public VirtualTableDef(SchemaObject object) {
        super(object);
    }

    @Override
    public void beforeDump(SchemaDumper dumper, Session session, OutputStream output) throws Exception {
        super.beforeDump(dumper, session, output);
        VirtualTableCollection col = (VirtualTableCollection) object;
        String sq = col.getSQL(false);
        sq = DumpLoadUtil.replaceSchemaQualifiedNameByName(sq, col);
        // The second pass runs on the output of the first, and the result is stored in the
        // inherited sql field.
        sql = DumpLoadUtil.replaceSchemaQualifiedNameByName(sq, col.getServer());
    }

    @Override
    public void beforeLoad(SchemaLoader loader, Session session, InputStream input) throws Exception {
        super.beforeLoad(loader, session, input);
    }
}
