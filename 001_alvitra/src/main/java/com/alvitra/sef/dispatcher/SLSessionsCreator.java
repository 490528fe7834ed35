/*
 * Creates and closes the pooled SLSession objects for one node of a FabricConnection. The pool
 * base class calls createNewObject and closeObject, while the getters identify the pool. A null
 * node name stands for the local node.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.sef.pool.AbstractNodeObjectsCreator;
import com.alvitra.slex.slang.SLSession;
import com.alvitra.slex.slang.SLSessionException;

public class SLSessionsCreator extends AbstractNodeObjectsCreator<SLSession> {
    
    private FabricConnection connection;
    
    public SLSessionsCreator(FabricConnection connection, String nodeName) {
        super(null, nodeName);
        this.connection = connection;
    }
    
    @Override
    public String getName() {
        // A null node name becomes "local", e.g. "conn1-local".
        return connection.getName() + "-" + (nodeName != null ? nodeName : "local");
    }

    @Override
    public String getOwnerComponentName() {
        return connection.getName();
    }

    @Override
    public String getObjectType() {
        return "SLSession";
    }
    
    @Override
    public String getComponentFullName() {
        // Only the node name is returned, so a local-node creator reports null.
        return nodeName;
    }

    @Override
    public SLSession createNewObject() throws FabricConnectionException, SLSessionException {
        return connection.createSLSession(nodeName);
    }

    @Override
    public void closeObject(SLSession object) {
        object.close();
    }

}
