package com.alvitra.ds.persist.index;

import com.alvitra.ds.io.rowio.RowOutputInterface;
import com.alvitra.ds.persist.CachedObject;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.row.Row;

/**
 * A node of an AVL index tree for a row kept in memory. Each row has one node per index of its
 * table; the nodes of a row are chained through nNext in the order of the indexes.
 * The balance is the height of the right subtree less the height of the left subtree.
 * The methods take the store so that the disk nodes, which link by file position, can load the
 * rows they link to; a setter returns the node that holds the change, which for a disk node may
 * be a new instance when its row had to be read again.
 */
public class NodeAVL implements CachedObject {

    public int     iBalance;
    public NodeAVL nLeft;
    public NodeAVL nRight;
    public NodeAVL nParent;
    public NodeAVL nNext;
    protected final Row row;

    public NodeAVL(Row r) {
        row = r;
    }

    /**
     * Clears the links of the node when its row leaves the index.
     */
    public void delete() {
        iBalance = 0;
        nLeft    = nRight = nParent = null;
    }

    NodeAVL getLeft(PersistentStore store) {
        return nLeft;
    }

    NodeAVL getRight(PersistentStore store) {
        return nRight;
    }

    NodeAVL getParent(PersistentStore store) {
        return nParent;
    }

    int getBalance(PersistentStore store) {
        return iBalance;
    }

    boolean isRoot(PersistentStore store) {
        return nParent == null;
    }

    /**
     * True when the node is the left child of its parent; a root counts as left.
     */
    boolean isFromLeft(PersistentStore store) {

        NodeAVL parent = getParent(store);

        if (parent == null) {
            return true;
        }

        return parent.isLeft(this);
    }

    boolean isLeft(NodeAVL node) {
        return nLeft == node;
    }

    boolean isRight(NodeAVL node) {
        return nRight == node;
    }

    NodeAVL child(PersistentStore store, boolean isLeft) {
        return isLeft ? getLeft(store)
                      : getRight(store);
    }

    NodeAVL setLeft(PersistentStore store, NodeAVL n) {

        nLeft = n;

        return this;
    }

    NodeAVL setRight(PersistentStore store, NodeAVL n) {

        nRight = n;

        return this;
    }

    NodeAVL setParent(PersistentStore store, NodeAVL n) {

        nParent = n;

        return this;
    }

    NodeAVL setBalance(PersistentStore store, int b) {

        iBalance = b;

        return this;
    }

    /**
     * Sets the left or right child and makes this node the parent of the child.
     */
    NodeAVL set(PersistentStore store, boolean isLeft, NodeAVL n) {

        NodeAVL x = isLeft ? setLeft(store, n)
                           : setRight(store, n);

        if (n != null) {
            n.setParent(store, x);
        }

        return x;
    }

    /**
     * Puts n in the place of this node under its parent, or as the root of the index.
     */
    NodeAVL replace(PersistentStore store, Index index, NodeAVL n) {

        if (isRoot(store)) {
            if (n != null) {
                n = n.setParent(store, null);
            }

            store.setAccessor(index, n);
        } else {
            boolean isFromLeft = isFromLeft(store);

            getParent(store).set(store, isFromLeft, n);
        }

        return n;
    }

    /**
     * The same node of the same row, also when one of the two is another instance of a disk node.
     */
    boolean equals(NodeAVL n) {
        return n == this;
    }

    public Row getRow(PersistentStore store) {
        return row;
    }

    Object[] getData(PersistentStore store) {
        return row.getData();
    }

    public boolean isMemory() {
        return true;
    }

    public void updateAccessCount(int count) {}

    public int getAccessCount() {
        return 0;
    }

    public void setStorageSize(int size) {}

    public int getStorageSize() {
        return 0;
    }

    public int getPos() {
        return row.getPos();
    }

    public void setPos(int pos) {}

    public boolean hasChanged() {
        return false;
    }

    public boolean isKeepInMemory() {
        return true;
    }

    public boolean keepInMemory(boolean keep) {
        return true;
    }

    public boolean isInMemory() {
        return row.isInMemory();
    }

    public void setInMemory(boolean in) {}

    public void restore() {}

    public void destroy() {}

    public int getRealSize(RowOutputInterface out) {
        return 0;
    }

    /**
     * A memory node has no image of its own; its row writes the node images.
     */
    public void write(RowOutputInterface out) {}

    public Object[] getData() {
        return row.getData();
    }
}
