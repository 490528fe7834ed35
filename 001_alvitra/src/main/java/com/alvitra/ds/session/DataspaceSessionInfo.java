/*
 * Holds a mutable, field-by-field snapshot of one dataspace session: its identity, owner, connect
 * time, transaction and latch state, wait relationships, current and last statements, and
 * replication lock. Callers fill it through the setters and read it back through the getters. The
 * equals method compares only part of this state, and toString renders all of it.
 */
package com.alvitra.ds.session;

import com.alvitra.ds.NameManager;
import com.alvitra.lib.utils.Utils;

import java.util.List;

public class DataspaceSessionInfo {
    long id;
    String user;
    String dataspace;
    long connectedTs;

    /**
     * The getter for this flag is named inTran() rather than following the isX/getX pattern, so
     * bean-style tools may not find it by name.
     */
    boolean inTran;
    long tranSize = 0L;
    long latchCount = 0L;
    /**
     * Both wait lists are held by reference, as the setters store the caller's list without
     * copying, so later changes to that list show through here; either list may be null.
     */
    List<Long> waitingForThis;
    List<Long> thisWaitingFor;

    String currentStatement;
    String lastStatement;
    String replicationLockObjectName;
    int replicationLockManualDepth;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getDataspace() {
        return dataspace;
    }

    public void setDataspace(String dataspace) {
        this.dataspace = dataspace;
    }

    public long getConnectedTs() {
        return connectedTs;
    }

    public void setConnectedTs(long connectedTs) {
        this.connectedTs = connectedTs;
    }

    public boolean inTran() {
        return inTran;
    }

    public void setInTran(boolean inTran) {
        this.inTran = inTran;
    }

    public long getTranSize() {
        return tranSize;
    }

    public void setTranSize(long tranSize) {
        this.tranSize = tranSize;
    }

    public long getLatchCount() {
        return latchCount;
    }

    public void setLatchCount(long latchCount) {
        this.latchCount = latchCount;
    }

    public List<Long> getWaitingForThis() {
        return waitingForThis;
    }

    public void setWaitingForThis(List<Long> waitingForThis) {
        this.waitingForThis = waitingForThis;
    }

    public List<Long> getThisWaitingFor() {
        return thisWaitingFor;
    }

    public void setThisWaitingFor(List<Long> thisWaitingFor) {
        this.thisWaitingFor = thisWaitingFor;
    }

    public String getCurrentStatement() {
        return currentStatement;
    }

    public void setCurrentStatement(String currentStatement) {
        this.currentStatement = currentStatement;
    }

    public String getLastStatement() {
        return lastStatement;
    }

    public void setLastStatement(String lastStatement) {
        this.lastStatement = lastStatement;
    }

    /**
     * Only the schema-qualified statement name of the object is kept, not the object itself, and a
     * null argument clears the field to null.
     */
    public void setReplicationLockObjectName(NameManager.ObjectName replicationLockObjectName) {
        this.replicationLockObjectName = replicationLockObjectName != null? replicationLockObjectName.getSchemaQualifiedStatementName(): null;
    }

    public void setReplicationLockManualDepth(int replicationLockManualDepth) {
        this.replicationLockManualDepth = replicationLockManualDepth;
    }

    /**
     * Equality covers id, inTran, tranSize, latchCount, both wait lists, the replication lock name
     * and its manual depth, and ignores user, dataspace, connectedTs and both statement fields.
     * For example, two snapshots of session 7 that differ only in currentStatement are equal. The
     * list, lock name and boxed depth comparisons go through Utils.equalsNullSafe.
     */
    @Override
    public boolean equals(Object other) {
        return this == other ||
               (other instanceof DataspaceSessionInfo && id == ((DataspaceSessionInfo)other).id &&
                inTran == ((DataspaceSessionInfo)other).inTran && tranSize == ((DataspaceSessionInfo)other).tranSize && latchCount == ((DataspaceSessionInfo)other).latchCount &&
                Utils.equalsNullSafe(waitingForThis, ((DataspaceSessionInfo)other).waitingForThis) &&
                Utils.equalsNullSafe(thisWaitingFor, ((DataspaceSessionInfo)other).thisWaitingFor) &&
                Utils.equalsNullSafe(replicationLockObjectName, ((DataspaceSessionInfo)other).replicationLockObjectName) &&
                Utils.equalsNullSafe(replicationLockManualDepth, ((DataspaceSessionInfo)other).replicationLockManualDepth));
    }

    /**
     * Every field appears in the output, including the statement texts that equals ignores, so two
     * equal objects can still print differently.
     */
    @Override
    public String toString() {
        return "DataspaceSessionInfo{" +
                "id=" + id +
                ", user='" + user + '\'' +
                ", dataspace='" + dataspace + '\'' +
                ", connectedTs=" + connectedTs +
                ", inTran=" + inTran +
                ", tranSize=" + tranSize +
                ", latchCount=" + latchCount +
                ", waitingForThis=" + waitingForThis +
                ", thisWaitingFor=" + thisWaitingFor +
                ", currentStatement='" + currentStatement + '\'' +
                ", lastStatement='"+ lastStatement +
                ", replicationLockObjectName=" + replicationLockObjectName +
                ", replicationLockManualDepth='" + replicationLockManualDepth + '\'' +
                '}';
    }
}
