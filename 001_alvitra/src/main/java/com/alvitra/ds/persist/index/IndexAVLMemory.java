/*
 * Walks an in-memory AVL index tree by following node references directly; the store argument is
 * not used. first and last descend to the leftmost or rightmost node of a subtree. next and
 * previous find the in-order neighbour: they use first or last on a child subtree when one exists,
 * and otherwise climb parent links.
 */
package com.alvitra.ds.persist.index;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.schema.table.TableBase;
import com.alvitra.ds.types.Type;

/**
 * An AVL index of a table whose rows stay in memory. The nodes are linked by reference, so the
 * walks through the tree follow the links directly instead of asking the store.
 */
public class IndexAVLMemory extends IndexAVL {

    public IndexAVLMemory(NameManager.ObjectName name, long id, TableBase table,
                          int[] columns, boolean[] descending, boolean[] nullsLast,
                          Type[] colTypes, boolean pk, boolean unique, boolean constraint,
                          boolean forward, String maxOperationTime) {
        super(name, id, table, columns, descending, nullsLast, colTypes, pk, unique,
              constraint, forward, maxOperationTime);
    }

    /**
     * x must not be null; a node with no left child is itself the first.
     */
    NodeAVL first(PersistentStore store, NodeAVL x) {

        while (x.nLeft != null) {
            x = x.nLeft;
        }

        return x;
    }

    NodeAVL last(PersistentStore store, NodeAVL x) {

        while (x.nRight != null) {
            x = x.nRight;
        }

        return x;
    }

    NodeAVL next(PersistentStore store, NodeAVL x) {

        NodeAVL r = x.nRight;

        if (r != null) {
            return first(store, r);
        }

        NodeAVL ch = x;

        x = x.nParent;

        // Climbing past ancestors reached from their right child; the first ancestor reached from
        // the left is the successor. For root 2 with children 1 and 3, next(3) climbs to 2, then
        // to null, so the last node yields null.
        while (x != null && ch == x.nRight) {
            ch = x;
            x  = x.nParent;
        }

        return x;
    }

    NodeAVL previous(PersistentStore store, NodeAVL x) {

        NodeAVL l = x.nLeft;

        if (l != null) {
            return last(store, l);
        }

        NodeAVL ch = x;

        x = x.nParent;

        // Mirror of next: stops at the first ancestor reached from its right child, or null before
        // the first node.
        while (x != null && ch == x.nLeft) {
            ch = x;
            x  = x.nParent;
        }

        return x;
    }
}
