/*
 * Extends the polling monitor so each file change is also published as a FileEvent datagram. The
 * overridden raiseEvent first notifies the base FileChangeListeners, then builds a state-change
 * event from the FileMetaInfo through the runtime's datagram factory. It hands clone() results to
 * each FileEventListener and raises the original through the service context when one is set. When
 * snapshots are enabled, each pass's listing is also wrapped in a DataEvent under the configured
 * snapshot event id.
 */
package com.alvitra.lib.evfs;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.file.FileMetaInfo;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.service.ServiceContext;

import java.util.ArrayList;
import java.util.List;

/**
 *  Directory Monitor with support of Event stream.
 */
public class DirectoryMonitor extends BaseDirectoryMonitor {
    public static final String FILE_STATE_CHANGE_EVENT_ID = "event.file.StateChange";
    public static final String FILE_CONTENT_EVENT_ID = "event.file.Content";

    protected List<FileEventListener> fileChangeEventListeners = new ArrayList<FileEventListener>();
    /**
     * Taken from the RuntimeContext singleton at instance creation, after the base constructor has
     * already run its initial scan.
     */
    protected EventDatagramFactory eventDatagramFactory = RuntimeContext.getInstance().getEventDatagramFactory();
    protected ServiceContext containerContext;
    protected String snapshotEventId;

    public DirectoryMonitor(String monitorName, String dirToWatch, boolean recursiveScan, FileSortStrategy sortStrategy,
                            boolean existingAsCreated)
                         throws IllegalArgumentException {
        super(monitorName, dirToWatch, recursiveScan, sortStrategy, existingAsCreated);
    }

    public DirectoryMonitor(String monitorName, String dirToWatch, boolean recursiveScan, FileSortStrategy sortStrategy,
                            boolean existingAsCreated, ServiceContext containerContext) {
        this(monitorName, dirToWatch, recursiveScan, sortStrategy, existingAsCreated);
        // Assigned after the base constructor finishes; without a context, events reach only local
        // listeners.
        this.containerContext = containerContext;
    }

    private FileEvent getDataEvent(FileMetaInfo state)
                                                throws DatagramFactoryException,
                                                       SecurityViolationException, SDOException {
        // Each call creates a new datagram filled from the metadata, so it reflects the state
        // process() set just before raising.
        FileEvent eventDatagram = (FileEvent)eventDatagramFactory.createEvent(FILE_STATE_CHANGE_EVENT_ID);
        eventDatagram.init(state);
        return eventDatagram;
    }
    @Override protected void sendSnapshot(List<FileMetaInfo> snapshot) {
        super.sendSnapshot(snapshot);
        if(containerContext != null && isSendSnapshots()) {
            try {
                // Runs after the base snapshot listeners; failures creating or raising this event
                // are logged and do not abort the pass.
                DataEvent event = (DataEvent) eventDatagramFactory.createEvent(snapshotEventId);
                event.setData(snapshot);
                containerContext.raiseEvent(event, 0L);
            }
            catch(Exception ex) { Trace.logException(this, ex, true); }
        }
    }

    public void setSnapshotEventId(String id) { snapshotEventId = id; }

    protected boolean addListener(FileEventListener listener) {
        return fileChangeEventListeners.add(listener);
    }
    protected boolean removeListener(FileEventListener listener) {
        return fileChangeEventListeners.remove(listener);
    }
    protected synchronized void raiseEvent(FileEvent state) {
        Trace.logDebug(this, state.toString());
        // The file name becomes the correlation id, so all events about one file share it.
        try { state.setCorrelationId(state.getName()); }
        catch(Exception ex) { Trace.logException(this, ex, true); }
        for(FileEventListener listener : fileChangeEventListeners) {
            // Each listener is handed the result of clone() rather than the shared event passed to
            // the context.
            listener.onEvent((FileEvent)state.clone());
            Trace.logDebug(this, "Sent event " + state.getEventId() + " to listener");
        }
        if(containerContext != null)
            try { containerContext.raiseEvent(state, 0L); }
            catch(Exception ex) { Trace.logException(this, ex, true); }
    }

    protected synchronized void raiseAdvisory(FileEvent state) {
    }


    @Override
    protected synchronized void raiseEvent(FileMetaInfo state) throws Exception {
        super.raiseEvent(state);
        // Resolves to the FileEvent overload; a factory failure in getDataEvent propagates out of
        // process() after the base listeners were already notified.
        raiseEvent(getDataEvent(state));
    }
    @Override protected synchronized void raiseAdvisory(FileMetaInfo state)
                                                        throws DatagramFactoryException,
                                                                SecurityViolationException, SDOException {
        raiseAdvisory(getDataEvent(state));
    }
}
