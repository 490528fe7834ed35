/*
 * Defines the T-Space dataspace as a final AbstractDataspace subclass fixed to
 * DataspaceType.TSPACE. The constructor hands naming, scope, owner and store to the base class,
 * then logs a debug and an info message. Overriding initializeCollectionFactories declares which
 * collection kinds it supports; seven factory classes are registered, among them
 * SourceStreamFactoryImpl.
 */
package com.alvitra.ds.schema.collection.tspace;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.collection.fspace.table.FileTableFactoryImpl;
import com.alvitra.ds.schema.collection.function.FunctionTableFactoryImpl;
import com.alvitra.ds.schema.collection.stream.SourceStreamFactoryImpl;
import com.alvitra.ds.schema.collection.tspace.etable.EventTableFactoryImpl;
import com.alvitra.ds.schema.collection.tspace.map.MapFactoryImpl;
import com.alvitra.ds.schema.collection.tspace.table.TableFactoryImpl;
import com.alvitra.ds.schema.collection.tspace.view.ViewFactoryImpl;
import com.alvitra.sef.FabricNamingException;
import com.alvitra.sef.enums.EventScope;

public final class TSpace
        extends AbstractDataspace
{
    public TSpace( NameManager.ObjectName fullName, EventScope scope, Grantee owner, DataspaceStore dataspaceProvider )
            throws FabricNamingException
    {
        // Any FabricNamingException from the base constructor propagates unchanged, and the type
        // argument is fixed so this class only ever builds TSPACE dataspaces.
        super(fullName,DataspaceType.TSPACE,scope,owner,dataspaceProvider);

        Trace.logDebug(this, "TSpace '" + fullName.name + "' instance creating...");

        Trace.logInfo(this, "TSpace '" + fullName.name + "' instance created.");
    }

    @Override
    protected void initializeCollectionFactories()
    {
        // Each factory is registered by its class rather than an instance, covering table, file
        // table, view, map, event table, source stream and function table kinds.
        collectionFactoryFactories.registerCollectionFactory(TableFactoryImpl.class);
        collectionFactoryFactories.registerCollectionFactory(FileTableFactoryImpl.class);
        collectionFactoryFactories.registerCollectionFactory(ViewFactoryImpl.class);
        collectionFactoryFactories.registerCollectionFactory(MapFactoryImpl.class);
        collectionFactoryFactories.registerCollectionFactory(EventTableFactoryImpl.class);
        collectionFactoryFactories.registerCollectionFactory(SourceStreamFactoryImpl.class);
        collectionFactoryFactories.registerCollectionFactory(FunctionTableFactoryImpl.class);
    }
}
