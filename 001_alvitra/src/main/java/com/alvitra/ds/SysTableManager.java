package com.alvitra.ds;

import com.alvitra.ds.session.Session;

/**
 * Base of the managers of the engine's own tables in the system dataspace SDS, such as the
 * state of the servers. A manager creates its table when the store opens, and reads and writes
 * it with statements it compiles once and keeps.
 * <p>
 * The work of a manager runs through execute(), one at a time for the manager, since the kept
 * statements are shared by every session.
 */
public abstract class SysTableManager {

    /** Work on the table that returns nothing. */
    public interface Executor {
        void execute(Session session);
    }

    /** Work on the table that returns a value. */
    public interface ExecutorWithReturn<T> {
        T execute(Session session);
    }

    protected final SysTablesManager tablesManager;

    private final String tableName;

    protected SysTableManager(SysTablesManager tablesManager, String tableName) {
        this.tablesManager = tablesManager;
        this.tableName     = tableName;
    }

    /**
     * Creates the table, or brings an existing one up to date.
     */
    public abstract void initialize(Session session);

    public String getTableName() {
        return tableName;
    }

    /**
     * Returns the name of the table qualified by the system dataspace.
     */
    public String getFullTableName() {
        return SqlInvariants.SDS_SCHEMA + "." + NameManager.quoteNameIfNeeded(tableName);
    }

    protected void execute(Executor executor, Session session) {
        execute(s -> {
            executor.execute(s);

            return null;
        }, session);
    }

    protected synchronized <T> T execute(ExecutorWithReturn<T> executor, Session session) {
        return executor.execute(session);
    }
}
