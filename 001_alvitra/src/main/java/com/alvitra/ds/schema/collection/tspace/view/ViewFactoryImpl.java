package com.alvitra.ds.schema.collection.tspace.view;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.schema.collection.AbstractCollectionFactory;
import com.alvitra.ds.schema.collection.AbstractCollectionFactoryImpl;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObjectProxy;

/**
 * View factory implementation. The query of the view is the factory parameter "Query".
 */
public class ViewFactoryImpl extends AbstractCollectionFactoryImpl {

    public static final String QUERY_PROPERTY = "Query";

    public ViewFactoryImpl() {
        super(CollectionType.VIEW);
    }

    @Override
    public AccessibleObjectProxy getProxy() {
        return new AbstractCollectionFactory();
    }

    @Override
    public String getCreateSql(Session session, String name) {
        // Produces create view <name> as <query>; a view has no memory model of its own.
        return "create view " + name + " as " + properties.get(QUERY_PROPERTY);
    }
}
