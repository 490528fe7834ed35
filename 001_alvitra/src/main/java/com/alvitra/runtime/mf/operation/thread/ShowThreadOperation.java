/*
 * Implements SHOW THREAD, which takes either ALL or a numeric ThreadId. It reports threads as a
 * two-column Property/Value RowSet, with several rows per thread. convertDslToSl stores -1 when no
 * id was given, and invoke treats -1 as the request for every thread. For each thread,
 * appendToRowSet combines the JVM ThreadInfo with the manager's own thread object when one exists,
 * which adds uptime, the daemon flag, a description and the stack trace.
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
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.NumericParameter;

import java.lang.management.ThreadInfo;
import java.sql.SQLException;
import java.util.List;

public class ShowThreadOperation<T extends SLCallable> extends AbstractThreadOperation<T> {
    public static final String NAME = "show thread";

    public ShowThreadOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("SHOW THREAD");
        // The choice modifier accepts either the ALL keyword or a ThreadId number, separated from
        // the action by a space.
        syntax.addModifier((AbstractModifier) ((ChoiceModifier) new ChoiceModifier().addModifier(new Modifier("ALL"))).addParameter(new NumericParameter("ThreadId")).setSyntaxHint(SyntaxHint.SPACE));
        syntax.setDescription("Shows information about the specified thread.");
    }

    @Override
    public SLStatement convertDslToSl(final DSLStatement statement) throws ParsingException {
        // -1 marks the ALL form, because only the numeric choice supplies a ThreadId parameter.
        long threadId = -1;
        if (statement.existsParameter("ThreadId"))
            threadId = Long.parseLong(statement.getParameter("ThreadId").getValue());
        return new Definition(threadId);
    }

    @Override
    public SLResponse invoke(final SLStatement statement, final MFSession session, final long timeout) throws Exception {
        final long threadId = ((Definition) statement).getThreadId();
        final RowSet rowSet = new RowSet(createResultDescriptor());

        ThreadInfo threadInfo;

        if (threadId != -1) {
            final FabricThread thread = FabricThreadManager.getInstance().lookupThread(threadId);
            // A thread the manager does not track falls back to the thread bean's info. If both
            // paths give null, there is no such thread, and the caller gets the not-found response
            // rather than an empty result.
            threadInfo = thread != null ? thread.getInfo() : FabricThreadManager.getInstance().getThreadBean().getThreadInfo(threadId);
            if (threadInfo == null)
                return new SLResponse("Thread not found.", false);

            appendToRowSet(rowSet, thread, threadInfo);
        } else {
            // In the ALL branch, each snapshot entry is looked up in the manager so that tracked
            // threads still get their extra rows.
            final List<ThreadInfo> threadsInfo = FabricThreadManager.getInstance().getThreadsInfo();
            for (final ThreadInfo ti : threadsInfo) {
                threadInfo = ti;
                FabricThread thread = FabricThreadManager.getInstance().lookupThread(threadInfo.getThreadId());
                appendToRowSet(rowSet, thread, threadInfo);
            }
        }

        return new SLResponse(rowSet);
    }

    void appendToRowSet(final RowSet rowSet, final FabricThread thread, final ThreadInfo threadInfo) throws SQLException {
        // A dash row separates threads, so it is written only when earlier rows exist: ALL with
        // three threads yields two separators.
        if (rowSet.getRowCount() > 0)
            rowSet.addToRowSet(new Object[] {"-----------", "-------------------------------"});

        rowSet.addToRowSet(new Object[] {"ID", threadInfo.getThreadId()});
        rowSet.addToRowSet(new Object[] {"Name", threadInfo.getThreadName()});
        rowSet.addToRowSet(new Object[] {"State", threadInfo.getThreadState().name()});
        // The Blocked by row appears only when getLockOwnerId is not -1, that is, when the thread
        // waits on a lock another thread owns.
        if (threadInfo.getLockOwnerId() != -1)
            rowSet.addToRowSet(new Object[] {"Blocked by", threadInfo.getLockOwnerId()});
        if (thread != null) {
            rowSet.addToRowSet(new Object[] {"Uptime", Utils.toTimeString(System.currentTimeMillis() - thread.getStartTime())});
            rowSet.addToRowSet(new Object[] {"Daemon", Boolean.toString(thread.isDaemon())});
            if (thread.getDescription() != null)
                rowSet.addToRowSet(new Object[] {"Description", thread.getDescription()});
        }

        // Tracked threads take their stack from the thread object, others from the ThreadInfo. A
        // null or empty trace adds no Stack rows.
        final StackTraceElement[] stackTrace = thread != null ? thread.getStackTrace() : threadInfo.getStackTrace();
        if (stackTrace != null && stackTrace.length > 0)
            addRow(stackTrace, rowSet);
    }

    static RowMetaData createResultDescriptor() {
        final RowMetaData result = new RowMetaData(8);
        addColumn(result, "Property");
        addColumn(result, "Value");
        return result;
    }

    /**
     * Writes one row per frame and labels only the first. Three frames give (Stack, f0), (, f1),
     * (, f2), so the block reads as a single property.
     */
    static void addRow(final StackTraceElement[] stackTrace, final RowSet result) throws SQLException {
        for (int i = 0; i < stackTrace.length; i++)
            result.addToRowSet(new Object[] {i == 0 ? "Stack" : "", stackTrace[i].toString()});
    }

    public static class Definition extends AbstractSLStatement {
        private long threadId;

        public Definition(final long threadId) {
            super(NAME);
            this.threadId = threadId;
        }

        public long getThreadId() {
            return threadId;
        }
    }
}
