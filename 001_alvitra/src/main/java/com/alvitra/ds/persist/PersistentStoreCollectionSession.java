/*
 * Keeps the row stores a session owns in three maps chosen by the persistence scope of the table,
 * so that each scope can be emptied on its own. getStore finds a store by persistence id or has
 * the dataspace logger make one for this session and files it; removeStore and the clear methods
 * release each store before dropping it. Every public method except release locks this collection,
 * and release takes the same lock through clearAllTables.
 */
package com.alvitra.ds.persist;

import com.alvitra.ds.schema.table.TableBase;
import com.alvitra.ds.session.Session;

import java.util.HashMap;

/**
 * The row stores of a session for the tables whose rows belong to the session: temporary
 * tables and the tables of results, kept by the scope of the table (21 statement,
 * 22 transaction, 23 session) and cleared at the end of the scope.
 */
public class PersistentStoreCollectionSession implements PersistentStoreCollection {

    /**
     * The session handed to the logger when a missing store is made.
     */
    private final Session                              session;
    private final HashMap<Long, PersistentStore>       rowStoreMapSession     = new HashMap<>();
    private final HashMap<Long, PersistentStore>       rowStoreMapTransaction = new HashMap<>();
    private final HashMap<Long, PersistentStore>       rowStoreMapStatement   = new HashMap<>();

    public PersistentStoreCollectionSession(Session session) {
        this.session = session;
    }

    private HashMap<Long, PersistentStore> getMap(TableBase table) {

        // Statement and transaction scope each have their own map; any other scope value falls to
        // the session map.
        switch (table.persistenceScope) {

            case TableBase.SCOPE_STATEMENT :
                return rowStoreMapStatement;

            case TableBase.SCOPE_TRANSACTION :
                return rowStoreMapTransaction;

            default :
                return rowStoreMapSession;
        }
    }

    public synchronized void setStore(Object key, PersistentStore store) {

        TableBase table = (TableBase) key;

        if (store == null) {
            getMap(table).remove(table.getPersistenceId());
        } else {
            getMap(table).put(table.getPersistenceId(), store);
        }
    }

    public synchronized PersistentStore getStore(Object key) {

        TableBase       table = (TableBase) key;
        PersistentStore store = getMap(table).get(table.getPersistenceId());

        // A null from newStore is returned as is and nothing is filed, so the next call for the
        // table tries again.
        if (store == null) {
            store = session.dataspaceStore.dataspaceLogger.newStore(session, this, table);

            if (store != null) {
                getMap(table).put(table.getPersistenceId(), store);
            }
        }

        return store;
    }

    public synchronized void removeStore(Object key) {

        TableBase       table = (TableBase) key;
        PersistentStore store = getMap(table).remove(table.getPersistenceId());

        if (store != null) {
            store.release();
        }
    }

    private static void clear(HashMap<Long, PersistentStore> map) {

        // Each store is released while still in the map, and only then is the map emptied, so no
        // store is dropped unreleased.
        for (PersistentStore store : map.values()) {
            store.release();
        }

        map.clear();
    }

    public synchronized void clearAllTables() {
        clear(rowStoreMapSession);
        clear(rowStoreMapTransaction);
        clear(rowStoreMapStatement);
    }

    public synchronized void clearTransactionTables() {
        clear(rowStoreMapTransaction);
    }

    public synchronized void clearStatementTables() {
        clear(rowStoreMapStatement);
    }

    public void release() {
        clearAllTables();
    }
}
