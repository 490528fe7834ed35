package com.alvitra.ds.session;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.rights.UserWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the sessions of a dataspace store and keeps those that are open, by id. It also keeps
 * the manual replication locks, which sessions take on replication entities.
 */
public class SessionManager {

    private final DataspaceStore store;

    private final Map<Long, Session> sessionMap = new LinkedHashMap<>();

    private long sessionIdCount = 1;

    /** The sessions the LOB and FLOB managers run their statements in. */
    private Session sysLobSession;

    private Session sysFlobSession;

    /** The session that holds each replication lock, and how many times it holds it. */
    private final Map<NameManager.ObjectName, Session> replicationLockOwners = new HashMap<>();

    private final Map<NameManager.ObjectName, Integer> replicationLockCounts = new HashMap<>();

    public SessionManager(DataspaceStore store) {
        this.store = store;
    }

    /**
     * Opens a session of the user.
     */
    public Session newSession(DataspaceStore store, UserWrapper user, boolean readOnly,
                              boolean autoCommit) {

        synchronized (sessionMap) {
            Session session = new Session(store, user, autoCommit, readOnly, sessionIdCount++);

            sessionMap.put(session.getId(), session);

            return session;
        }
    }

    /**
     * Opens a session of the system user, in auto commit mode.
     */
    public Session newSysSession() {
        return newSession(store, store.userManager.getSysUser(), false, true);
    }

    /**
     * Opens a system session that replays the script or the log of the store: what it runs is
     * not written to the log again.
     */
    public Session getSysSessionForScript(DataspaceStore store) {

        Session session = newSession(store, store.userManager.getSysUser(), false, true);

        session.isProcessingLog = true;

        return session;
    }

    /**
     * Returns the session the LOB manager runs its statements in, in the LOB dataspace.
     */
    public synchronized Session getSysLobSession() {

        if (sysLobSession == null || sysLobSession.isClosed()) {
            sysLobSession = newSession(store, store.userManager.getSysUser(), false, false);
        }

        return sysLobSession;
    }

    /**
     * Returns the session the FLOB manager runs its statements in.
     */
    public synchronized Session getSysFlobSession() {

        if (sysFlobSession == null || sysFlobSession.isClosed()) {
            sysFlobSession = newSession(store, store.userManager.getSysUser(), false, false);
        }

        return sysFlobSession;
    }

    /**
     * Returns the open session of the given id, or null.
     */
    public Session getSession(long id) {

        synchronized (sessionMap) {
            return sessionMap.get(id);
        }
    }

    /**
     * Returns the open sessions.
     */
    public Session[] getAllSessions() {

        synchronized (sessionMap) {
            return sessionMap.values().toArray(new Session[0]);
        }
    }

    /**
     * Returns the sessions the given one may see: all of them for an administrator, else those
     * of its own user.
     */
    public Session[] getVisibleSessions(Session session) {

        if (session.isAdmin()) {
            return getAllSessions();
        }

        List<Session> list = new ArrayList<>();

        for (Session s : getAllSessions()) {
            if (s.getUser() == session.getUser()) {
                list.add(s);
            }
        }

        return list.toArray(new Session[0]);
    }

    void removeSession(Session session) {

        synchronized (sessionMap) {
            sessionMap.remove(session.getId());
        }
    }

    /**
     * Closes every open session; those of the LOB and FLOB managers only when asked, as the
     * store's files are closed with their help.
     */
    public void closeAllSessions(boolean lobSessions) {

        for (Session session : getAllSessions()) {
            if (lobSessions || (session != sysLobSession && session != sysFlobSession)) {
                session.close();
            }
        }
    }

    /**
     * Makes each session write its dataspace to the log again before its next statement, after
     * the log has been started anew.
     */
    public void resetLoggedSchemas() {

        for (Session session : getAllSessions()) {
            session.loggedSchema = null;
        }
    }

    // replication locks

    /**
     * Gives the session the replication lock of the object, waiting while another session holds
     * it.
     */
    synchronized void lockReplication(Session session, NameManager.ObjectName name) {

        Session owner;

        while ((owner = replicationLockOwners.get(name)) != null && owner != session) {
            session.replicationWaitedSessions.add(owner);
            owner.replicationWaitingSessions.add(session);

            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();

                throw new DataspaceException("Interrupted while waiting for the replication lock of '"
                                             + name.getSchemaQualifiedStatementName() + "'.");
            } finally {
                session.replicationWaitedSessions.remove(owner);
                owner.replicationWaitingSessions.remove(session);
            }
        }

        replicationLockOwners.put(name, session);
        replicationLockCounts.merge(name, 1, Integer::sum);

        session.replicationLockObjectName = name;
        session.replicationLockManualDepth++;
    }

    /**
     * Releases the replication lock of the object once; it is freed when the session has
     * released it as many times as it took it.
     */
    synchronized void unlockReplication(Session session, NameManager.ObjectName name) {

        if (replicationLockOwners.get(name) != session) {
            return;
        }

        int count = replicationLockCounts.get(name) - 1;

        session.replicationLockManualDepth--;

        if (count > 0) {
            replicationLockCounts.put(name, count);

            return;
        }

        replicationLockOwners.remove(name);
        replicationLockCounts.remove(name);

        session.replicationLockObjectName = findLockedName(session);

        notifyAll();
    }

    /**
     * Frees every replication lock of the session, when it is closed.
     */
    synchronized void releaseReplicationLocks(Session session) {

        replicationLockOwners.entrySet().removeIf(entry -> {
            if (entry.getValue() == session) {
                replicationLockCounts.remove(entry.getKey());

                return true;
            }

            return false;
        });

        session.replicationLockObjectName  = null;
        session.replicationLockManualDepth = 0;

        notifyAll();
    }

    private NameManager.ObjectName findLockedName(Session session) {

        for (Map.Entry<NameManager.ObjectName, Session> entry : replicationLockOwners.entrySet()) {
            if (entry.getValue() == session) {
                return entry.getKey();
            }
        }

        return null;
    }
}
