package com.alvitra.sdo.advisory;

import com.alvitra.ds.session.DataspaceSessionInfo;

import java.util.List;

/**
 * This advisory indicates which dataspace session are blocked.
 *
 */
public final class BlockedDataspaceSessionAdvisory extends AdvisoryEvent {

    /**
     * Blocked session advisory event ID.
     */
    public static final String EVENT_ID = "advisory.ds.BlockedSession";

    private List<DataspaceSessionInfo> sessions;

    /**
     * Constructor.
     */
    public BlockedDataspaceSessionAdvisory() {
        // The no-arg constructor leaves sessions null until the list constructor supplies one.
        this.eventId = EVENT_ID;
    }

    /**
     * Constructor with parameters.
     *
     * @param sessions a list of blocked sessions.
     */
    public BlockedDataspaceSessionAdvisory(List<DataspaceSessionInfo> sessions) {
        this();
        // The list is stored by reference, so getSessions returns the caller's own list.
        this.sessions = sessions;
    }

    /**
     * @return a list of blocked sessions.
     */
    public List<DataspaceSessionInfo> getSessions() {
        return sessions;
    }
}
