package com.alvitra.ds.persist.index;

import com.alvitra.ds.io.rowio.RowInputInterface;
import com.alvitra.ds.io.rowio.RowOutputInterface;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.persist.row.RowAVLDisk;

import java.io.IOException;

/**
 * A node of an AVL index tree for a row of the data file. The links are the file positions of
 * the rows, and are written with the row. The row of a link is read through the store, which
 * keeps it in the cache. When the row of this node has left the cache, a change is made on the
 * node of the instance that the store holds now.
 */
public class NodeAVLDisk extends NodeAVL {

    public static final int NO_POS       = -1;
    public static final int SIZE_IN_BYTE = 4 * 4;

    /** position of the index, which is also the position of the node in the row */
    final int iId;
    int       iLeft   = NO_POS;
    int       iRight  = NO_POS;
    int       iParent = NO_POS;

    public NodeAVLDisk(RowAVLDisk r, RowInputInterface in, int id) throws IOException {

        super(r);

        iId      = id;
        iBalance = in.readInt();
        iLeft    = in.readInt();
        iRight   = in.readInt();
        iParent  = in.readInt();
    }

    public NodeAVLDisk(RowAVLDisk r, int id) {

        super(r);

        iId = id;
    }

    public void delete() {

        iLeft    = NO_POS;
        iRight   = NO_POS;
        iParent  = NO_POS;
        iBalance = 0;

        ((RowAVLDisk) row).setNodesChanged();
    }

    /**
     * The node of this index in the instance of the row that the store holds.
     */
    private NodeAVLDisk getLive(PersistentStore store) {

        RowAVLDisk r = (RowAVLDisk) row;

        if (r.isInMemory()) {
            return this;
        }

        r = (RowAVLDisk) store.get(r.getPos(), false);

        return (NodeAVLDisk) r.getNode(iId);
    }

    private NodeAVL findNode(PersistentStore store, int pos) {

        if (pos == NO_POS) {
            return null;
        }

        RowAVLDisk r = (RowAVLDisk) store.get(pos, false);

        return r.getNode(iId);
    }

    NodeAVL getLeft(PersistentStore store) {
        return findNode(store, getLive(store).iLeft);
    }

    NodeAVL getRight(PersistentStore store) {
        return findNode(store, getLive(store).iRight);
    }

    NodeAVL getParent(PersistentStore store) {
        return findNode(store, getLive(store).iParent);
    }

    int getBalance(PersistentStore store) {
        return getLive(store).iBalance;
    }

    boolean isRoot(PersistentStore store) {
        return getLive(store).iParent == NO_POS;
    }

    boolean isLeft(NodeAVL node) {

        if (node == null) {
            return iLeft == NO_POS;
        }

        return iLeft == node.getPos();
    }

    boolean isRight(NodeAVL node) {

        if (node == null) {
            return iRight == NO_POS;
        }

        return iRight == node.getPos();
    }

    NodeAVL setLeft(PersistentStore store, NodeAVL n) {

        NodeAVLDisk node = getLive(store);

        node.iLeft = n == null ? NO_POS
                               : n.getPos();

        ((RowAVLDisk) node.row).setNodesChanged();

        return node;
    }

    NodeAVL setRight(PersistentStore store, NodeAVL n) {

        NodeAVLDisk node = getLive(store);

        node.iRight = n == null ? NO_POS
                                : n.getPos();

        ((RowAVLDisk) node.row).setNodesChanged();

        return node;
    }

    NodeAVL setParent(PersistentStore store, NodeAVL n) {

        NodeAVLDisk node = getLive(store);

        node.iParent = n == null ? NO_POS
                                 : n.getPos();

        ((RowAVLDisk) node.row).setNodesChanged();

        return node;
    }

    NodeAVL setBalance(PersistentStore store, int b) {

        NodeAVLDisk node = getLive(store);

        node.iBalance = b;

        ((RowAVLDisk) node.row).setNodesChanged();

        return node;
    }

    boolean equals(NodeAVL n) {

        if (n == this) {
            return true;
        }

        return n instanceof NodeAVLDisk && ((NodeAVLDisk) n).iId == iId
               && n.getPos() == getPos();
    }

    public Row getRow(PersistentStore store) {

        RowAVLDisk r = (RowAVLDisk) row;

        if (r.isInMemory()) {
            return r;
        }

        return (Row) store.get(r.getPos(), false);
    }

    Object[] getData(PersistentStore store) {
        return getRow(store).getData();
    }

    public boolean isMemory() {
        return false;
    }

    public int getStorageSize() {
        return SIZE_IN_BYTE;
    }

    public void write(RowOutputInterface out) {
        out.writeInt(iBalance);
        out.writeInt(iLeft);
        out.writeInt(iRight);
        out.writeInt(iParent);
    }
}
