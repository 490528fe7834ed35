/*
 * Implements LIST THREADS, which takes no arguments. invoke asks the thread manager for a
 * ThreadInfo snapshot of each thread and writes one five-column row per thread into a RowSet. The
 * ID, name and state come straight from ThreadInfo. Uptime needs a second lookup of the same
 * thread in the manager, so it is blank for threads the manager does not track.
 */
package com.alvitra.runtime.mf.operation.thread;

import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.lang.management.ThreadInfo;
import java.util.List;

public class ListThreadsOperation<T extends SLCallable> extends AbstractThreadOperation<T> {
    public static final String NAME = "list threads";

    /**
     * Uses the base constructor that leaves the administrative flag false.
     */
    public ListThreadsOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("LIST THREADS");
        syntax.setDescription("Returns a list of threads currently running in the node.");
    }

    @Override
    public SLStatement convertDslToSl(final DSLStatement statement) throws ParsingException {
        return new Definition();
    }

    @Override
    public SLResponse invoke(final SLStatement statement, final MFSession session, final long timeout) throws Exception {
        final RowSet result = new RowSet(createResultDescriptor());

        final List<ThreadInfo> threadsInfo = FabricThreadManager.getInstance().getThreadsInfo();
        // Each row must keep the column order set in createResultDescriptor. getLockOwnerId
        // returns -1 when the thread is not blocked on a lock owned by another thread, and that
        // case is shown as an empty string.
        for (final ThreadInfo info : threadsInfo)
            result.addToRowSet(new Object[] {
                info.getThreadId(),
                info.getThreadName(),
                info.getThreadState().name(),
                info.getLockOwnerId() != -1 ? info.getLockOwnerId() : "",
                getUptime(info)}
            );

        return new SLResponse(result);
    }

    static RowMetaData createResultDescriptor() {
        final RowMetaData result = new RowMetaData(15);
        addColumn(result, "ID");
        addColumn(result, "Name");
        addColumn(result, "State");
        addColumn(result, "Blocked By");
        addColumn(result, "Uptime");
        return result;
    }

    /**
     * Uptime is the current time minus the recorded start time: a thread started 90000 ms ago is
     * formatted from 90000. Threads the manager cannot look up get an empty string.
     */
    static String getUptime(final ThreadInfo info) {
        final FabricThread thread = FabricThreadManager.getInstance().lookupThread(info.getThreadId());
        if (thread != null)
            return Utils.toTimeString(System.currentTimeMillis() - thread.getStartTime());
        return "";
    }

    public static class Definition extends AbstractSLStatement {
        public Definition() {
            super(NAME);
        }
    }
}
