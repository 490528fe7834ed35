/*
 * Builds the DSL provider for a database connection service. The constructor registers the schema,
 * collection, server and fetch-size operations plus a runtime-context display, then activates the
 * provider on the same service. The runtime context comes from the global RuntimeContext instance,
 * and tag files use the DBConnection prefix.
 */
package com.alvitra.sef.db.connection;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.ShowRuntimeContextOperation;
import com.alvitra.sef.factory.connection.AbstractGetFetchSizeOperation;
import com.alvitra.sef.factory.connection.AbstractSetFetchSizeOperation;
import com.alvitra.slex.AbstractDSLProvider;

class DBConnectionDSLProvider extends AbstractDSLProvider<DBFactoryConnectionService> {
    private static final String NAME = "DBConnectionDSLProvider";

    DBConnectionDSLProvider(DBFactoryConnectionService callable) {
        super(NAME, callable);

        registerOperation(new DBConnectionListCollectionsOperation());
        registerOperation(new DBConnectionListSchemasOperation());
        registerOperation(new DBConnectionListCollectionTypesOperation());
        registerOperation(new DBConnectionDescribeCollectionOperation());
        registerOperation(new DBConnectionDescribeServerOperation());
        registerOperation(new DBConnectionSetFetchSizeOperation());
        registerOperation(new DBConnectionGetFetchSizeOperation());
        registerOperation(new ShowRuntimeContextOperation<DBFactoryConnectionService>());

        // Activation comes after all eight operations have been registered.
        activate(callable);
    }

    /**
     * These empty subclasses bind the shared fetch-size operations to this service type so they
     * can be registered above.
     */
    static class DBConnectionSetFetchSizeOperation extends AbstractSetFetchSizeOperation<DBFactoryConnectionService> {}
    static class DBConnectionGetFetchSizeOperation extends AbstractGetFetchSizeOperation<DBFactoryConnectionService> {}

    @Override
    protected RuntimeContext getRuntimeContext() {
        return RuntimeContext.getInstance();
    }

    @Override
    protected String getTagsFilePrefix() {
        return "DBConnection";
    }
}
