package com.alvitra.ds.schema.collection.tspace.view;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.schema.table.View;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObjectProxy;

/**
 * The <i>Tabular Space</i> collection of a view: a read-mostly table whose rows are those of the
 * query of its {@link View}. The view itself is the schema object that is dumped and loaded; the
 * collection gives it the client View interface.
 */
public class ViewCollection extends TableCollection {

    /**
     * Constructs the collection of the given view, which keeps no rows of its own.
     */
    public ViewCollection(DataspaceStore store, NameManager.ObjectName name, View view) {
        super(store, name, CollectionType.VIEW, MemoryModel.MEMORY);
        table = view;
    }

    @Override
    protected void doCreateTable(DataspaceStore store, NameManager.ObjectName name, int tableType) {
        // No table is created: the table of the collection is the view given to the constructor.
    }

    @Override
    public void compileInternalStatements(Session session) {
        // No insert statement is compiled ahead, as not every view can be inserted into; one that
        // can gets it on the first insert.
    }

    @Override
    public AccessibleObjectProxy getProxy() {
        return new ViewProxy();
    }
}
