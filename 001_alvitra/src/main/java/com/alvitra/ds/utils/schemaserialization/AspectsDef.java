package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.session.Session;

import java.io.InputStream;

/**
 * Aspects definition; like facets, an existing one is kept on merge.
 */
public class AspectsDef extends SchemaObjectDef {

    public AspectsDef(SchemaObject object) {
        super(object);
    }

    @Override
    protected SchemaObject mergeAction(final SchemaLoader loader, Session session, InputStream input)
    throws Exception {
        mergeSkip(loader);

        return null;
    }
}
