/*
 * Implements the FSpace dataspace. The constructor passes the FSPACE type to the base class, and
 * initializeCollectionFactories registers factories for file tables, stream sources and function
 * tables. doInit adds two Hadoop virtual tables after the base initialization, and doOpen starts
 * readers for file tables after the base open has run. Both overrides keep the base step first and
 * only add work after it.
 */
package com.alvitra.ds.schema.collection.fspace;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import org.hsqldb.lib.Iterator;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.fspace.hadoop.HadoopVirtualTableCollection;
import com.alvitra.ds.schema.collection.fspace.hadoop.HadoopVirtualTableType;
import com.alvitra.ds.schema.collection.fspace.table.FileTableCollection;
import com.alvitra.ds.schema.collection.fspace.table.FileTableFactoryImpl;
import com.alvitra.ds.schema.collection.function.FunctionTableFactoryImpl;
import com.alvitra.ds.schema.collection.stream.SourceStreamFactoryImpl;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.FabricNamingException;
import com.alvitra.sef.enums.EventScope;

/**
 * An FSpace internal implementation.
 */
public final class FSpace extends AbstractDataspace {
    /**
     * Create a new FSpace
    */
    public FSpace(NameManager.ObjectName name, EventScope scope, Grantee owner, DataspaceStore store) throws FabricNamingException {
        // Both log lines run after the base constructor, so the info line is written only when
        // super did not throw FabricNamingException.
        super(name, DataspaceType.FSPACE, scope, owner, store);
        Trace.logDebug(this, "FSpace '" + name.name + "' instance creating...");
        Trace.logInfo(this, "FSpace '" + name.name + "' instance created.");
    }

    @Override
    protected void initializeCollectionFactories() {
        // register file table factory
        collectionFactoryFactories.registerCollectionFactory(FileTableFactoryImpl.class);
        // register stream source factory
        collectionFactoryFactories.registerCollectionFactory(SourceStreamFactoryImpl.class);
        // register function table factory
        collectionFactoryFactories.registerCollectionFactory(FunctionTableFactoryImpl.class);
    }


    @Override
    protected void doInit(Session session) {
        super.doInit(session);
        initHadoopVirtualTables(session);
    }



    /**
     * Creates the applications table and the cluster-metrics virtual table; each call catches its
     * own failure, so one failing does not stop the other.
     */
    protected void initHadoopVirtualTables(Session session) {
        createHadoopVirtualTable(session, HadoopVirtualTableType.HADOOP_APPLICATIONS);
        createHadoopVirtualTable(session, HadoopVirtualTableType.HADOOP_CLUSTER_METRICS);
    }

    protected void createHadoopVirtualTable(Session session, HadoopVirtualTableType hadoopVirtualTableType) {
        try {
            // Builds the table name from the enum's name and places it in this dataspace's schema
            // when no schema is set yet.
            NameManager.ObjectName vtableName = store.nameManager.newObjectName(hadoopVirtualTableType.getName(), false, 4);
            vtableName.setSchemaIfNull(this.name);

            // Creation is skipped when an object with that name already exists, so running init
            // again does not duplicate it; a new table is compiled before it is added to the
            // schema manager.
            if (store.schemaManager.findSchemaObject(vtableName) == null) {
                HadoopVirtualTableCollection vtableObj = new HadoopVirtualTableCollection(store, vtableName, hadoopVirtualTableType);
                vtableObj.compile(session, null);
                store.schemaManager.addSchemaObject(vtableObj);
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so a failure here lets the dataspace finish
            // initializing without that table.
            Trace.logError(this, "Failed to initialize hadoop virtual table '" + hadoopVirtualTableType.getName() + "'.");
            Trace.logException(this, e, true);
        }
    }

    /**
     * Prepare a dataspace for runtime
     * @param session session
     */
    @Override
    protected void doOpen(Session session) {
        super.doOpen(session);

        // check any file table and start readers if they are appendable
        Iterator iter = store.schemaManager.dataspaceObjectIterator(this.getName(), 4);

        while (iter.hasNext()) {
            // Objects of other kinds are skipped; for each file table, the reader start is wrapped
            // in wrapInLogged with a progress message that names the table.
            Object collection = iter.next();
            if (collection instanceof FileTableCollection) {
                this.wrapInLogged("  Starting reader for file table "+ ((SchemaObject)collection).getObjectName().name +"...", () -> ((FileTableCollection)collection).startAppendableFileTableReader(session));
            }
        }
    }
}
