/*
 * Keeps security key entries in a persistent SS_SECURITY_KEYS dataspace table reached through an
 * accessor from the runtime's system connection. init must run first: it opens the accessor,
 * copies the rows of any existing table into a freshly created one, and only then can the list,
 * get, delete and save methods work, since each goes through executeQuery, which checks that the
 * accessor is open. Keys are written as Base64 of their encoded bytes and read back into entries
 * through SSSecurityKeyGenerator. destroy closes the accessor, after which every query fails until
 * init runs again.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.lib.utils.Base64;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.keys.SSSecurityKeyAlgorithm;
import com.alvitra.sef.keys.SSSecurityKeyEntry;
import com.alvitra.sef.keys.SSSecurityKeyException;
import com.alvitra.sef.keys.SSSecurityKeyGenerator;
import com.alvitra.sef.keys.SSSecurityKeyStore;

import java.security.Key;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The key store implementation that stores the key in dataspace.
 */
class SSSecurityKeyStoreDataspace implements SSSecurityKeyStore {

    private final RuntimeContext context;
    /**
     * Set by init and cleared by destroy; a null value is what checkOpened reports as "not
     * created".
     */
    private DataspaceAccessor accessor;

    SSSecurityKeyStoreDataspace(RuntimeContext context) {
        this.context = context;
    }

    public synchronized void init() {
        RowSet rowSet;
        try {
            // Any failure here, including a context that is not an AbstractRuntimeContext, is
            // rethrown as SSSecurityKeyException, so a failed init leaves the store unusable.
            accessor = ((AbstractRuntimeContext) context).getSystemConnection()
                    .createDataspaceAccessor(DataspaceType.TSPACE, "SDS");
            // Gives rowSet a definite value, so it stays null when the select below fails and
            // nothing is copied back.
            rowSet = null;
        } catch (Exception exception) {
            throw new SSSecurityKeyException("Initialization of accessor failed.", exception);
        }
        /* Select data from old table if any, then drop the old table */
        try {
            // The old rows are read and the table dropped before the create below; a failure in
            // either step is ignored, which covers the case where no earlier table exists.
            rowSet = executeQuery("select " +
                            "ALIAS,UUID,ALGORITHM,CREATED_AT,OWNERNAME,IS_PUBLIC,PARAMETERS,SECRET_KEY,PRIVATE_KEY,PUBLIC_KEY from " +
                            "SS_SECURITY_KEYS",
                    "failed to select from SS_SECURITY_KEYS");
            executeQuery("drop collection SS_SECURITY_KEYS", "failed to drop SS_SECURITY_KEYS");
        } catch (Exception e) { /* nothing to do */ }
        /* Create table */
        executeQuery("create persistent table SS_SECURITY_KEYS if not exists (" +
                "  NAME string," +
                "  UUID string," +
                "  ALGORITHM string," +
                "  CREATED_AT long," +
                "  OWNERNAME string," +
                "  IS_PUBLIC boolean," +
                "  PARAMETERS string," +
                "  SECRET_KEY string," +
                "  PRIVATE_KEY string," +
                "  PUBLIC_KEY string," +
                "  PRIMARY KEY (UUID)," +
                "  UNIQUE (NAME))",
                "Initialization of SS_SECURITY_KEYS table failed.");
        /* Insert old data into the new table */
        if (rowSet != null) {
            try {
                // Each old row is copied column by column in select order, so its first column
                // becomes NAME; any error stops the copy of the remaining rows and is only logged.
                while (rowSet.next()) {
                    executeQuery("insert into SS_SECURITY_KEYS " +
                                    "(NAME,UUID,ALGORITHM,CREATED_AT,OWNERNAME,IS_PUBLIC,PARAMETERS,SECRET_KEY,PRIVATE_KEY,PUBLIC_KEY) " +
                                    "values (?,?,?,?,?,?,?,?,?,?)",
                            "Failed to insert into SS_SECURITY_KEYS.",
                            rowSet.getString(1), rowSet.getString(2),
                            rowSet.getString(3), rowSet.getLong(4),
                            rowSet.getString(5), rowSet.getBoolean(6),
                            rowSet.getString(7), rowSet.getString(8),
                            rowSet.getString(9), rowSet.getString(10));
                }
            } catch (Exception excepiton) {
                Trace.logException(this, excepiton, true);
            }
        }
    }

    @Override
    public synchronized void destroy() {
        // Safe to call twice: the second call finds a null accessor and does nothing.
        if (accessor != null) {
            accessor.close();
            accessor = null;
        }
    }

    @Override
    public List<SSSecurityKeyAlgorithm> listAlgorithms() {
        RowSet rowSet = executeQuery("select distinct ALGORITHM from SS_SECURITY_KEYS",
                "Failed to select ALGORITHM from SS_SECURITY_KEYS.");
        List<SSSecurityKeyAlgorithm> result = new ArrayList<SSSecurityKeyAlgorithm>();
        try {
            while (rowSet.next()) {
                // A read error is logged rather than thrown, so the caller gets the algorithms
                // read up to that point.
                result.add(SSSecurityKeyAlgorithm.valueOf(rowSet.getString(1)));
            }
        } catch (SQLException exception) {
            Trace.logException(this, exception, true);
        }
        return result;
    }

    @Override
    public List<SSSecurityKeyEntry> listEntries() {
        // An empty clause and no arguments select every row.
        return listEntriesInternal("");
    }

    @Override
    public List<SSSecurityKeyEntry> listEntriesForAlgorithm(SSSecurityKeyAlgorithm algorithm) {
        // Matches on toString because saveEntry stores the algorithm the same way; a null
        // algorithm throws NullPointerException here.
        return listEntriesInternal(" WHERE ALGORITHM = ?", algorithm.toString());
    }

    @Override
    public SSSecurityKeyEntry getEntryByUUID(String uuid) {
        List<SSSecurityKeyEntry> result = listEntriesInternal(" WHERE UUID = ?", uuid);
        // UUID is the primary key, so at most one row matches; null when none does.
        return result.size() > 0 ? result.get(0) : null;
    }

    @Override
    public SSSecurityKeyEntry getEntryByName(String name) {
        List<SSSecurityKeyEntry> result = listEntriesInternal(" WHERE NAME = ?", name);
        // NAME is declared UNIQUE, so the first match is the only one.
        return result.size() > 0 ? result.get(0) : null;
    }

    @Override
    public int deleteAll() {
        return deleteEntryInternal("");
    }

    @Override
    public int deleteEntryByUUID(String uuid) {
        return deleteEntryInternal(" WHERE UUID=?", uuid);
    }

    @Override
    public int deleteEntryByName(String name) {
        return deleteEntryInternal(" WHERE NAME=?", name);
    }

    @Override
    public void saveEntry(SSSecurityKeyEntry entry) {
        // Values follow the table's column order, with PARAMETERS always written as null; for
        // example, an entry holding only a secret key stores null for both PRIVATE_KEY and
        // PUBLIC_KEY.
        executeQuery("insert into SS_SECURITY_KEYS values (?, ?, ?, ?, ?, ?, null, ?, ?, ?)",
                "Failed to insert into SS_SECURITY_KEYS.",
                entry.getName(),
                entry.getUUID(),
                entry.getAlgorithm().toString(),
                entry.getCreatedAt(),
                entry.getOwnerName(),
                entry.isPublic(),
                getBase64Key(entry.getSecretKey()),
                getBase64Key(entry.getPrivateKey()),
                getBase64Key(entry.getPublicKey()));
    }

    /**
     * A missing key becomes SQL null, which listEntriesInternal turns back into a null byte array.
     */
    private String getBase64Key(Key key) {
        if (key == null) {
            return null;
        }
        return Base64.encodeBytes(key.getEncoded());
    }

    /**
     * The where clause is appended to the fixed select and args fill its ? placeholders in order;
     * PARAMETERS is not selected, so SECRET_KEY, PRIVATE_KEY and PUBLIC_KEY sit at indexes 7 to 9.
     */
    private List<SSSecurityKeyEntry> listEntriesInternal(String whereClause, Object... args) {
        RowSet rowSet = executeQuery("select NAME, UUID, ALGORITHM, CREATED_AT, OWNERNAME, IS_PUBLIC, " +
                        "SECRET_KEY, PRIVATE_KEY, PUBLIC_KEY from SS_SECURITY_KEYS " + whereClause,
                "Failed to select from SS_SECURITY_KEYS.", args);
        List<SSSecurityKeyEntry> result = new ArrayList<SSSecurityKeyEntry>();
        try {
            while (rowSet.next()) {
                // A row that cannot be decoded or rebuilt is logged and skipped, so one bad row
                // does not hide the others.
                try {
                    SSSecurityKeyAlgorithm algorithm = SSSecurityKeyAlgorithm.valueOf(rowSet.getString(3));
                    byte[] secretKey = rowSet.getString(7) != null ? Base64.decode(rowSet.getString(7)) : null;
                    byte[] privateKey = rowSet.getString(8) != null ? Base64.decode(rowSet.getString(8)) : null;
                    byte[] publicKey = rowSet.getString(9) != null ? Base64.decode(rowSet.getString(9)) : null;
                    SSSecurityKeyEntry entry = SSSecurityKeyGenerator
                            .algorithm(algorithm)
                            .setName(rowSet.getString(1))
                            .setUuid(rowSet.getString(2))
                            .setCreatedAt(rowSet.getLong(4))
                            .setOwnerName(rowSet.getString(5))
                            .setPublic(rowSet.getBoolean(6))
                            .createFrom(secretKey, privateKey, publicKey);
                    result.add(entry);
                } catch (Exception exception) {
                    Trace.logException(this, exception, true);
                }
            }
            return result;
        } catch (SQLException exception) {
            throw new SSSecurityKeyException("Failed to read from SS_SECURITY_KEYS table.", exception);
        }
    }

    private int deleteEntryInternal(String whereClause, Object... args) {
        RowSet rowSet = executeQuery("delete from SS_SECURITY_KEYS " + whereClause,
                "Failed to delete from SS_SECURITY_KEYS.", args);
        try {
            // The delete's row set is expected to carry the affected row count in its first
            // column; 0 is returned when it has no row or reading it fails.
            if (rowSet.next()) {
                return rowSet.getInt(1);
            }
        } catch (SQLException exception) {
            Trace.logException(this, exception, true);
        }
        return 0;
    }

    /**
     * Holds the same monitor as init and destroy, so the accessor cannot be replaced or closed
     * while a statement is being submitted.
     */
    private synchronized RowSet executeQuery(String query, String error, Object... args) {
        checkOpened();
        try {
            return accessor.executeQuery(query, args);
        } catch (DataspaceComponentException exception) {
            throw new SSSecurityKeyException(error, exception);
        }
    }

    /**
     * Separates a store that was never initialised or was destroyed from one whose accessor was
     * closed some other way.
     */
    private void checkOpened() {
        if (accessor == null) {
            throw new SSSecurityKeyException("Accessor is not created.");
        }
        if (!accessor.isOpened()) {
            throw new SSSecurityKeyException("Accessor is not opened.");
        }
    }
}
