package com.alvitra.ds.io.scriptio;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.error.Error;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.LongConsumer;

/**
 * Reads the text script and the text recovery log of a dataspace store.
 * The script is read with one session: its statements run, its INSERT lines go into the tables
 * and its SET TABLE ... INDEX lines give the persistent tables their index roots.
 * The recovery log is read with one session for each session that wrote it. The row changes of
 * a session are kept until its COMMIT and then applied; the changes of a session without a
 * COMMIT are dropped. Other statements run when they are read.
 */
public class ScriptReaderText extends ScriptReaderBase {

    private final BufferedReader reader;

    public ScriptReaderText(DataspaceStore store, String fileName,
                            FailureListener listener) throws IOException {

        super(store, fileName, listener);

        // Decodes the file as UTF-8 with a 65536-character buffer.
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
                StandardCharsets.UTF_8), 1 << 16);
    }

    protected String readLine() throws IOException {

        String line = reader.readLine();

        if (line == null) {
            return null;
        }

        // Counts the line before unescaping, so the number matches the physical line in the file.
        lineCount++;

        return unescape(line);
    }

    public void close() {

        try {
            reader.close();
        } catch (IOException e) {
            throw Error.error(452, e);
        }
    }

    /**
     * Reads the script with the session.
     *
     * @param checkpointIdConsumer takes the checkpoint id of the script as soon as it is read
     * @return true when the script was read to its end line
     */
    public boolean readScript(Session session, LongConsumer checkpointIdConsumer) {

        boolean complete = false;

        try {
            String line;

            while ((line = readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }

                if (line.startsWith(ScriptWriterBase.CHECKPOINT_ID_PREFIX)) {
                    String id = line.substring(ScriptWriterBase.CHECKPOINT_ID_PREFIX.length(),
                                               line.length()
                                               - ScriptWriterBase.COMMENT_SUFFIX.length());

                    checkpointIdConsumer.accept(Long.parseLong(id.trim()));

                    continue;
                }

                // The end line only marks the script complete and reading goes on; a script that
                // stops before this line returns false.
                if (line.equals(ScriptWriterBase.END_LINE)) {
                    complete = true;

                    continue;
                }

                if (line.startsWith("/*")) {
                    continue;
                }

                // Index-roots lines are tested before INSERT lines, and INSERT rows go straight
                // into the table through insertNoCheckFromLog instead of being run as statements.
                try {
                    if (isIndexRootsLine(line)) {
                        setIndexRoots(session, line);
                    } else if (startsWithIgnoreCase(line, ScriptWriterBase.INSERT_INTO)) {
                        Table[]  table = new Table[1];
                        Object[] data  = readInsert(session, line, table);

                        table[0].insertNoCheckFromLog(session, data);
                    } else {
                        Result result = session.executeDirectStatement(line);

                        if (result.isError()) {
                            failed(session, line, result.getException());
                        }
                    }
                } catch (Throwable t) {
                    // A failure, whether thrown or returned as an error result, is reported, and
                    // the loop moves on to the next line.
                    failed(session, line, t);
                }
            }
        } catch (IOException e) {
            throw Error.error(e, 452, 0, new Object[] {
                e.toString(), fileName
            });
        }

        return complete;
    }

    private void failed(Session session, String line, Throwable t) {

        String dataspace = session.getCurrentDataspaceName() == null ? null
                                                                     : session
                                                                     .getCurrentDataspaceName()
                                                                     .name;

        failureListener.statementFailed(lineCount, dataspace, line, t);
    }

    /**
     * One session of the recovery log and its row changes since its last COMMIT.
     */
    private static class LogSession {

        final Session                session;
        /**
         * Each change is {Boolean insert flag, Table, Object[] row, String line}; the line is kept
         * so that a change failing later at COMMIT can still be reported.
         */
        final ArrayList<Object[]>    changes = new ArrayList<>();

        LogSession(Session session) {
            this.session = session;
        }
    }

    /**
     * Reads the recovery log.
     *
     * @return the count of statements that failed
     */
    public int readRecoveryLog() {

        HashMap<Long, LogSession> sessions = new HashMap<>();
        LogSession                current  = null;
        int                       failures = 0;

        try {
            String line;

            while ((line = readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }

                // A session-id line switches the current log session; a later line with the same
                // id picks up that same session and its pending changes.
                if (line.startsWith(ScriptWriterBase.SESSION_ID_PREFIX)
                        && line.endsWith(ScriptWriterBase.COMMENT_SUFFIX)) {
                    long id = Long.parseLong(
                        line.substring(ScriptWriterBase.SESSION_ID_PREFIX.length(),
                                       line.length()
                                       - ScriptWriterBase.COMMENT_SUFFIX.length()).trim());

                    current = sessions.get(id);

                    if (current == null) {
                        current = new LogSession(newLogSession());

                        sessions.put(id, current);
                    }

                    continue;
                }

                if (line.startsWith("/*")) {
                    continue;
                }

                // Lines that come before any session-id line go to a session stored under the key
                // -1.
                if (current == null) {
                    current = new LogSession(newLogSession());

                    sessions.put(-1L, current);
                }

                try {
                    // COMMIT applies the pending changes in log order, while ROLLBACK and
                    // DISCONNECT drop them.
                    if ("COMMIT".equalsIgnoreCase(line)) {
                        failures += applyChanges(current);
                    } else if ("ROLLBACK".equalsIgnoreCase(line)) {
                        current.changes.clear();
                    } else if ("PREPARE COMMIT".equalsIgnoreCase(line)) {

                        // the changes stay until the COMMIT or the ROLLBACK that follows
                    } else if ("DISCONNECT".equalsIgnoreCase(line)) {
                        current.changes.clear();
                    } else if (startsWithIgnoreCase(line, ScriptWriterBase.INSERT_INTO)) {
                        Table[]  table = new Table[1];
                        // INSERT and DELETE lines are parsed now, against the tables as they stand
                        // at this point in the log, but they are applied only at COMMIT.
                        Object[] data  = readInsert(current.session, line, table);

                        current.changes.add(new Object[] {
                            Boolean.TRUE, table[0], data, line
                        });
                    } else if (startsWithIgnoreCase(line, ScriptWriterBase.DELETE_FROM)) {
                        Table[]  table = new Table[1];
                        Object[] data  = readDelete(current.session, line, table);

                        current.changes.add(new Object[] {
                            Boolean.FALSE, table[0], data, line
                        });
                    } else {
                        // Other statements run as soon as they are read, not at COMMIT.
                        Result result = current.session.executeDirectStatement(line);

                        if (result.isError()) {
                            failures++;

                            failed(current.session, line, result.getException());
                        }
                    }
                } catch (Throwable t) {
                    failures++;

                    failed(current.session, line, t);
                }
            }
        } catch (IOException e) {
            throw Error.error(e, 452, 0, new Object[] {
                e.toString(), fileName
            });
        } finally {
            // Every log session is closed, even after an error; changes still pending at the end
            // of the log are never applied.
            for (LogSession logSession : sessions.values()) {
                logSession.session.close();
            }
        }

        return failures;
    }

    private Session newLogSession() {

        Session session = store.getSessionManager().newSysSession();

        // The flag is set before the session runs any line of the log.
        session.isProcessingRecoveryLog = true;

        return session;
    }

    /**
     * Applies the row changes of a committed transaction.
     *
     * @return the count of changes that failed
     */
    private int applyChanges(LogSession logSession) {

        int failures = 0;

        // A failing change is counted and reported, but later changes still run. The list is
        // cleared afterwards whatever failed, so no change is applied twice.
        for (Object[] change : logSession.changes) {
            boolean  insert = ((Boolean) change[0]).booleanValue();
            Table    table  = (Table) change[1];
            Object[] data   = (Object[]) change[2];

            try {
                if (insert) {
                    table.insertNoCheckFromLog(logSession.session, data);
                } else {
                    deleteRow(logSession.session, table, data);
                }
            } catch (Throwable t) {
                failures++;

                failed(logSession.session, (String) change[3], t);
            }
        }

        logSession.changes.clear();

        return failures;
    }
}
