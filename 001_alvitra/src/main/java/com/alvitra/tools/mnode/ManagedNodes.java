/*
 * Keeps the management node's ordered table of ManagedNode entries as a system table file at
 * TABLE_PATH_IN_CACHE. Names are unique: the append, prepend and insert methods reject duplicates,
 * and lookups scan the list for the first entry with an equal name. Every mutating method is
 * synchronized and calls save() after changing the list, except removeNode on an absent name,
 * which changes nothing. getNode, existsNode, getNodeIndex, getNodes and isEmpty are not
 * synchronized. cloneStore gives a deep copy of the entries.
 */
package com.alvitra.tools.mnode;

import com.alvitra.repository.cache.SystemTableFile;
import com.alvitra.sdo.enums.ArtifactState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ManagedNodes extends SystemTableFile<List<ManagedNode>> {

    /**
     * The path is written with '/' and converted to the platform separator.
     */
    public static final String TABLE_PATH_IN_CACHE = "objects/sys/mf/ManagedNodes.sdo".replace('/', File.separatorChar);

    protected ManagedNodes() {
        super("ManagedNodes", TABLE_PATH_IN_CACHE, ArtifactState.RECOVER_MANAGED_NODES_TABLE);
    }

    /**
     * checkNodeAbsence throws IndexOutOfBoundsException on a duplicate name before the list is
     * touched.
     */
    public synchronized void appendNode(ManagedNode node) {
        checkNodeAbsence(node);
        store.add(node);
        save();
    }

    public synchronized void prependNode(ManagedNode node) {
        checkNodeAbsence(node);
        store.add(0, node);
        save();
    }

    /**
     * The node goes at the anchor's index plus one. Inserting X after B in [A,B,C] finds B at 1
     * and adds at 2, giving [A,B,X,C]. insertNodeBefore takes its anchor in a parameter named
     * afterNode but inserts at the anchor's own index.
     */
    public synchronized void insertNodeAfter(ManagedNode nodeToInsert, String afterNode) {
        checkNodeAbsence(nodeToInsert);
        store.add(getNodeIndexWithCheck(afterNode) + 1, nodeToInsert);
        save();
    }

    public synchronized void insertNodeBefore(ManagedNode nodeToInsert, String afterNode) {
        checkNodeAbsence(nodeToInsert);
        store.add(getNodeIndexWithCheck(afterNode), nodeToInsert);
        save();
    }

    private void checkNodeAbsence(ManagedNode node) {
        if (getNodeIndex(node.getName()) != -1) {
            throw new IndexOutOfBoundsException("Managed node '" + node.getName() + "' already exists.");
        }
    }

    public synchronized void moveNodeAfter(String nodeToMove, String afterNode) {
        moveNode(nodeToMove, getNodeIndexWithCheck(afterNode) + 1);
    }

    public synchronized void moveNodeBefore(String nodeToMove, String afterNode) {
        moveNode(nodeToMove, getNodeIndexWithCheck(afterNode));
    }

    public synchronized void moveNodeToEnd(String nodeToMove) {
        moveNode(nodeToMove, store.size());
    }

    /**
     * Removing first shifts later entries down by one, so a target beyond the old index is
     * decremented. Moving A to 3 in [A,B,C,D] removes it to give [B,C,D], lowers 3 to 2, and
     * yields [B,C,A,D]. moveNodeToEnd passes size 4, which becomes 3, the new end.
     */
    public synchronized void moveNode(String nodeToMove, int position) {
        final int nodeIndex = getNodeIndexWithCheck(nodeToMove);
        final ManagedNode node = store.remove(nodeIndex);
        if (nodeIndex < position) {
            --position;
        }
        store.add(position, node);
        save();
    }

    /**
     * The entry with the same name is replaced in place, so its position is kept. The method
     * throws if no entry has that name.
     */
    public synchronized void updateNode(ManagedNode node) {
        store.set(getNodeIndexWithCheck(node.getName()), node);
        save();
    }

    private int getNodeIndexWithCheck(String nodeName) {
        return checkIndex(getNodeIndex(nodeName), nodeName);
    }

    private static int checkIndex(int index, String nodeName) {
        if (index == -1) {
            throw new IndexOutOfBoundsException("Managed node '" + nodeName + "' does not exist.");
        }
        return index;
    }

    /**
     * Unlike the other mutators, a missing name is ignored silently and nothing is saved.
     */
    synchronized void removeNode(String nodeName) {
        final int index = getNodeIndex(nodeName);
        if (index != -1) {
            store.remove(index);
            save();
        }
    }

    synchronized void clear() {
        store.clear();
        save();
    }

    ManagedNode getNode(String nodeName) {
        final int index = getNodeIndex(nodeName);
        if (index != -1) {
            return store.get(index);
        }
        return null;
    }

    boolean existsNode(String nodeName) {
        return getNodeIndex(nodeName) != -1;
    }

    /**
     * Linear scan that returns the first index whose name equals nodeName, or -1. A null entry or
     * an entry with a null name throws NullPointerException here.
     */
    int getNodeIndex(String nodeName) {
        return IntStream.range(0, store.size())
                        .filter(idx -> store.get(idx).getName().equals(nodeName))
                        .findFirst()
                        .orElse(-1);
    }

    /**
     * Shallow copy: the list is independent, but its elements are the stored nodes.
     */
    List<ManagedNode> getNodes() {
        return new ArrayList<>(store);
    }

    @Override
    protected void createStore() {
        store = new ArrayList<>();
    }

    @Override
    protected synchronized List<ManagedNode> cloneStore() {
        // Each node is cloned, so changes to the result do not reach the table.
        return store.stream().map(node -> ((ManagedNode) node.clone())).collect(Collectors.toList());
    }

    // drops a null entry from the table, if any
    void check() {
        // List.remove(Object) drops only the first null, so a table with two null entries still
        // holds one after a call. save() runs only when something was removed.
        if (store.contains(null)) {
            store.remove(null);
            save();
        }
    }

    boolean isEmpty() {
        return store.isEmpty();
    }
}
