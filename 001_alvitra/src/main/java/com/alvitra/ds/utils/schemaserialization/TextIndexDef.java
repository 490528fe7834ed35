/*
 * Full-text index definition whose load hooks only delegate to the base class, so it loads exactly
 * like a plain SchemaObjectDef.
 */
package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.session.Session;

import java.io.InputStream;

/**
 * Full-text index schema object definition.
 */
public class TextIndexDef extends SchemaObjectDef {

    public TextIndexDef(SchemaObject object) {
        super(object);
    }
    
    /**
     * The base hooks are empty, so neither override adds any work around load.
     */
    @Override
    public void beforeLoad(SchemaLoader loader, Session session, InputStream input) throws Exception {
        super.beforeLoad(loader, session, input);
    }

    @Override
    public void afterLoad(SchemaLoader loader, Session session, InputStream input) throws Exception {
        super.afterLoad(loader, session, input);
    }

}
