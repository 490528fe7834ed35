package com.alvitra.ds.persist.row;

import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.index.NodeAVL;
import com.alvitra.ds.schema.table.TableBase;

/**
 * A row of a table that is kept in AVL indexes: it holds one node for each index of the store.
 */
public class RowAVL extends Row {

    public NodeAVL nPrimaryNode;

    protected RowAVL(TableBase table, Object[] data) {
        super(table, data);
    }

    /**
     * A new memory row with one node for each index of the store.
     */
    public RowAVL(TableBase table, Object[] data, int position, PersistentStore store) {

        super(table, data);

        this.position = position;

        setNewNodes(store);
    }

    public void setNewNodes(PersistentStore store) {

        int indexCount = store.getAccessorKeys().length;

        nPrimaryNode = indexCount == 0 ? null
                                       : newNode(0);

        NodeAVL n = nPrimaryNode;

        for (int i = 1; i < indexCount; i++) {
            n.nNext = newNode(i);
            n       = n.nNext;
        }
    }

    /**
     * The node for the index at position i.
     */
    protected NodeAVL newNode(int i) {
        return new NodeAVL(this);
    }

    public NodeAVL getNode(int index) {

        NodeAVL n = nPrimaryNode;

        while (index-- > 0 && n != null) {
            n = n.nNext;
        }

        return n;
    }

    /**
     * Returns the node after node, or the first node when node is null.
     */
    public NodeAVL getNextNode(NodeAVL n) {

        if (n == null) {
            n = nPrimaryNode;
        } else {
            n = n.nNext;
        }

        return n;
    }

    /**
     * Puts the nodes in the order of a new list of indexes: map[i] is the position of the
     * index i in the old list, or -1 for a new index, which gets a new node.
     */
    public void setNodes(int[] map) {

        NodeAVL[] old   = new NodeAVL[map.length + 1];
        NodeAVL   n     = nPrimaryNode;
        int       count = 0;

        while (n != null) {
            if (count == old.length) {
                old = java.util.Arrays.copyOf(old, count * 2);
            }

            old[count++] = n;
            n            = n.nNext;
        }

        NodeAVL first = null;
        NodeAVL last  = null;

        for (int i = 0; i < map.length; i++) {
            NodeAVL node = map[i] >= 0 && map[i] < count ? old[map[i]]
                                                         : newNode(i);

            node.nNext = null;

            if (first == null) {
                first = node;
            } else {
                last.nNext = node;
            }

            last = node;
        }

        nPrimaryNode = first;
    }

    /**
     * Clears the links of all nodes, when the row leaves all indexes.
     */
    public void delete(PersistentStore store) {

        NodeAVL n = nPrimaryNode;

        while (n != null) {
            n.delete();

            n = n.nNext;
        }
    }

    public void destroy() {

        delete(null);

        nPrimaryNode = null;
    }
}
