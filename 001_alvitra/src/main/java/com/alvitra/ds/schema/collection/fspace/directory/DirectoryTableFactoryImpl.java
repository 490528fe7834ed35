/*
 * Binds the generic collection factory to the directory-table type, hands out a
 * DirectoryTableFactory proxy and builds the create statement for a given name.
 */
package com.alvitra.ds.schema.collection.fspace.directory;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.schema.collection.AbstractCollectionFactoryImpl;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObjectProxy;

public class DirectoryTableFactoryImpl extends AbstractCollectionFactoryImpl {
    public DirectoryTableFactoryImpl() {
        super(CollectionType.DIRECTORY_TABLE);
    }

    @Override
    public AccessibleObjectProxy getProxy() {
        return new DirectoryTableFactory();
    }

    @Override
    public String getCreateSql(Session session, String name) {
        // Lowercase statement, e.g. name docs gives create directory docs.
        return "create" + ' ' + "directory" + ' ' + name;
    }
}
