package com.alvitra.ds.persist.row;

import com.alvitra.ds.io.rowio.RowInputInterface;
import com.alvitra.ds.io.rowio.RowOutputInterface;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.index.NodeAVL;
import com.alvitra.ds.persist.index.NodeAVLDisk;
import com.alvitra.ds.schema.table.TableBase;

import java.io.IOException;

/**
 * A row of a persistent table: its image in the data file holds the size, the index nodes and
 * the data. The cache keeps a limited number of these rows in memory; a row that has changed is
 * written before it leaves the cache.
 */
public class RowAVLDisk extends RowAVL {

    public static final int NO_POS = -1;

    int              storageSize;
    int              keepCount;
    volatile boolean isInMemory;
    int              accessCount;
    boolean          hasDataChanged;
    boolean          hasNodesChanged;

    /**
     * A new row; the cache gives it its position when it is added.
     */
    public RowAVLDisk(TableBase t, Object[] o, PersistentStore store) {

        super(t, o);

        setNewNodes(store);

        position        = NO_POS;
        hasDataChanged  = true;
        hasNodesChanged = true;
        isInMemory      = true;
    }

    /**
     * A row read from the data file.
     */
    public RowAVLDisk(TableBase t, RowInputInterface in) throws IOException {

        super(t, (Object[]) null);

        position    = in.getPos();
        storageSize = in.getSize();

        int indexcount = t.getIndexCount();

        if (indexcount > 0) {
            nPrimaryNode = new NodeAVLDisk(this, in, 0);

            NodeAVL n = nPrimaryNode;

            for (int i = 1; i < indexcount; i++) {
                n.nNext = new NodeAVLDisk(this, in, i);
                n       = n.nNext;
            }
        }

        rowData    = in.readData(table.getColumnTypes());
        isInMemory = true;
    }

    protected NodeAVL newNode(int i) {
        return new NodeAVLDisk(this, i);
    }

    public int getNodeStorageSize() {

        int     count = 0;
        NodeAVL n     = nPrimaryNode;

        while (n != null) {
            count++;

            n = n.nNext;
        }

        return count * NodeAVLDisk.SIZE_IN_BYTE;
    }

    public void setNodesChanged() {
        hasNodesChanged = true;
    }

    public boolean isMemory() {
        return false;
    }

    public synchronized void updateAccessCount(int count) {
        accessCount = count;
    }

    public synchronized int getAccessCount() {
        return accessCount;
    }

    public void setStorageSize(int size) {
        storageSize = size;
    }

    public int getStorageSize() {
        return storageSize;
    }

    public void setPos(int pos) {
        position = pos;
    }

    public boolean hasChanged() {
        return hasNodesChanged || hasDataChanged;
    }

    public void setChanged(boolean changed) {
        hasNodesChanged = changed;
        hasDataChanged  = changed;
    }

    public synchronized boolean isKeepInMemory() {
        return keepCount > 0;
    }

    public synchronized boolean keepInMemory(boolean keep) {

        if (!isInMemory) {
            return false;
        }

        if (keep) {
            keepCount++;
        } else if (keepCount > 0) {
            keepCount--;
        }

        return true;
    }

    public boolean isInMemory() {
        return isInMemory;
    }

    public void setInMemory(boolean in) {

        isInMemory = in;

        if (!in) {

            // the instance is no longer used by the cache; its nodes stay readable for the
            // callers that still hold them, and changes go to the instance read again
            keepCount = 0;
        }
    }

    public void destroy() {

        setInMemory(false);

        rowAction = null;
    }

    public int getRealSize(RowOutputInterface out) {
        return out.getSize(this);
    }

    public void write(RowOutputInterface out) {

        out.writeSize(storageSize);

        NodeAVL n = nPrimaryNode;

        while (n != null) {
            n.write(out);

            n = n.nNext;
        }

        out.writeData(this, table.getColumnTypes());
        out.writeEnd();

        hasDataChanged  = false;
        hasNodesChanged = false;
    }
}
