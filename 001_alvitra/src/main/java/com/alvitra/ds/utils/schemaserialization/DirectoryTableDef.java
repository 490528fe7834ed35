/*
 * Collection definition for directory tables that also passes its SQL through
 * DumpLoadUtil.replaceSchemaQualifiedNameByName with the collection's server.
 */
package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.ds.schema.collection.fspace.directory.DirectoryTableCollection;

public class DirectoryTableDef extends CollectionDef{

    public DirectoryTableDef(DirectoryTableCollection collection) {
        super(collection);
        if(this.sql != null) {
            this.sql = DumpLoadUtil.replaceSchemaQualifiedNameByName(this.sql, collection.getServer());
        }
    }

}
