package com.alvitra.ds;

import com.alvitra.ds.schema.collection.fspace.table.JftSeqIdTrackManager;
import com.alvitra.ds.schema.server.SysServersManager;
import com.alvitra.ds.session.Session;

/**
 * Keeps the managers of the engine's own tables in the system dataspace SDS: the state of the
 * servers and the positions of the journal file tables.
 */
public class SysTablesManager {

    private final DataspaceStore store;

    private final SysServersManager sysServersManager;

    private final JftSeqIdTrackManager jftSeqIdTrackManager;

    public SysTablesManager(DataspaceStore store) {
        this.store                = store;
        this.sysServersManager    = new SysServersManager(this);
        this.jftSeqIdTrackManager = new JftSeqIdTrackManager(this);
    }

    /**
     * Creates the tables that do not exist yet, once the system dataspace is there.
     */
    public synchronized void initialize(Session session) {
        sysServersManager.initialize(session);
        jftSeqIdTrackManager.initialize(session);
    }

    public SysServersManager getSysServersManager() {
        return sysServersManager;
    }

    public JftSeqIdTrackManager getJftSeqIdTrackManager() {
        return jftSeqIdTrackManager;
    }

    public DataspaceStore getStore() {
        return store;
    }
}
