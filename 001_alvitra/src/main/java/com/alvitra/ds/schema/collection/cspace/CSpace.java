/*
 * Dataspace of the CSPACE type whose open and close steps also drive a system-tables manager. The
 * manager is initialized after the superclass has opened the dataspace and reset before the
 * superclass closes it. A static check rejects objects with type codes 45 or 46 in a dataspace of
 * any other type.
 */
package com.alvitra.ds.schema.collection.cspace;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.collection.cspace.tables.CSpaceSysTablesManager;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.FabricNamingException;
import com.alvitra.sef.enums.EventScope;

/** CSpace implementation */
public final class CSpace extends AbstractDataspace {

    /**
     * Created during construction, after the superclass constructor returns, so it gets the store
     * field as that constructor left it. The field is never reassigned, so the same manager
     * instance serves every open and close cycle.
     */
    private CSpaceSysTablesManager cspaceSysTablesManager = new CSpaceSysTablesManager(store, this);

    public CSpace(NameManager.ObjectName name, EventScope scope, Grantee owner, DataspaceStore store) throws FabricNamingException {
        super(name, DataspaceType.CSPACE, scope, owner, store);
        Trace.logDebug(this, "CSpace '" + name.name + "' instance creating...");
        Trace.logInfo(this, "CSpace '" + name.name + "' instance created.");

    }

    @Override
    protected void doInit(Session session) {
        super.doInit(session);
    }

    @Override
    protected void doOpen(Session session) {
        super.doOpen(session);
        cspaceSysTablesManager.initialize(session);
    }

    @Override
    protected void initializeCollectionFactories() {

    }

    @Override
    protected void doClose(Session sysClosedSession) {
        cspaceSysTablesManager.reset();
        super.doClose(sysClosedSession);
    }

    public CSpaceSysTablesManager getCSpaceSysTablesManager() {
        return cspaceSysTablesManager;
    }

    /**
     * Objects with any other type code pass without a check.
     */
    public static void checkKObjectCompatibility(final NameManager.ObjectName objectName, final AbstractDataspace abstractDataspace) {
        if (objectName.type == 46 || objectName.type == 45) {
            if (abstractDataspace.getDataspaceType() != DataspaceType.CSPACE) {
                throw new DataspaceException("KGraph object '" + objectName.name + "' is compatible with CSpace dataspace only.");
            }
        }
    }
}
