/*
 * Schema object definition for facets: on load, its merge step only calls mergeSkip with the
 * loader and returns no schema object.
 */
package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.session.Session;

import java.io.InputStream;

public class FacetsDef extends SchemaObjectDef {

    public FacetsDef(SchemaObject object) {
        super(object);
    }

    @Override
    protected SchemaObject mergeAction(final SchemaLoader loader, Session session, InputStream input)
    throws Exception {
        mergeSkip(loader);

        return null;
    }
}
