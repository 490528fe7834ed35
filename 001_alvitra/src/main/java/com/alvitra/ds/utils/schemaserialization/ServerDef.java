/*
 * Server object definition. After loading, it starts the server unless the loader is in MERGE
 * mode. When the server already exists and the mode is merge or replace, the existing server is
 * kept instead of being dropped and recreated.
 */
package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.session.Session;

import java.io.InputStream;

public class ServerDef extends SchemaObjectDef {

    public ServerDef(SchemaObject object) {
        super(object);
    }

    @Override
    public void afterLoad(SchemaLoader loader, Session session, InputStream input) throws Exception {
        super.afterLoad(loader, session, input);
        // start server
        if (loader.isMerge() == false) {
			// In REPLACE_WITH_TRUNCATE mode, an existing server is kept and still gets a start
			// statement.
			loader.logger.log("      Starting virtual server '"+ name +"' ...");
            // The name is wrapped in square brackets. An error result is traced and then rethrown
            // as a DataspaceException with the same message.
            Result res = session.executeDirectStatement("start server [" + name + "]");
            if (res.isError()) {
                Trace.logException(this, res.getException(), true);
                throw new DataspaceException(res.getException().getMessage());
            }
            // Pauses a fixed 3 seconds after the start statement before logging OK.
            Thread.sleep(3000);
            loader.logger.log(" OK\n");
        }
    }

    @Override
    protected SchemaObject mergeAction(SchemaLoader loader, Session session, InputStream input) throws Exception {
        mergeSkip(loader);
        return null;
    }

}
