/*
 * Keeps a synchronized list of drop box entries, each pairing a drop box name with a node name and
 * carrying an owner, an mnode name, a join timestamp and a state. Callers add, look up, replace
 * and remove entries by that name pair, and read either shallow copies of the list or deep clones.
 * Every table method locks the table, but the items returned by the lookup and list methods are
 * the live objects, so later changes to their state or timestamp show in the table.
 * updateOldStates rewrites transient states in bulk, and clone copies every item so the copy
 * shares no item with the original.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.sdo.CloneableObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DropBoxTable implements CloneableObject {
    public enum DropBoxTableItemState {
        NONE,
        ONLINE_STANDALONE,
        ONLINE_GLOBAL,
        OFFLINE,
        DUPLICATE,
        EVICTED,
        ONLINE_JOINED,
        ONLINE_REMOTE,
        DUPLICATE_NAME
    }

    /**
     * One entry: name, node name and owner are fixed once built, while mnode name, join timestamp
     * and state can change; a new item starts in NONE with timestamp 0.
     */
    public static class DropBoxTableItem implements CloneableObject {
        private final String dropBoxName;

        private final String dropBoxNodeName;

        private final String owner;

        private String mnodeName;

        private long joinTimestamp;

        private DropBoxTableItemState state = DropBoxTableItemState.NONE;

        public DropBoxTableItem(String dropBoxName, String dropBoxNodeName, String owner, String mnodeName) {
            this.dropBoxName = dropBoxName;
            this.dropBoxNodeName = dropBoxNodeName;
            this.owner = owner;
            this.mnodeName = mnodeName;
            joinTimestamp = 0;
        }

        public String getDropBoxName() {
            return dropBoxName;
        }

        public String getDropBoxNodeName() {
            return dropBoxNodeName;
        }

        public String getOwner() {
            return owner;
        }

        public long getJoinTimestamp() {
            return joinTimestamp;
        }

        public void setJoinTimestamp(long joinTimestamp) {
            this.joinTimestamp = joinTimestamp;
        }

        public DropBoxTableItemState getState() {
            return state;
        }

        public void setMnodeName(String mnodeName) {
            this.mnodeName = mnodeName;
        }

        public String getMnodeName() {
            return mnodeName;
        }

        public void setState(DropBoxTableItemState state) {
            this.state = state;
        }

        @Override
        public DropBoxTableItem clone() {
            DropBoxTableItem result = new DropBoxTableItem(dropBoxName, dropBoxNodeName, owner, mnodeName);
            result.joinTimestamp = joinTimestamp;
            result.state = state;
            return result;
        }
    }

    /**
     * The constructor and setItems store the given list itself, so the caller's list becomes the
     * table's storage.
     */
    private List<DropBoxTableItem> items = new ArrayList<>();

    public DropBoxTable() {
    }

    public DropBoxTable(List<DropBoxTableItem> items) {
        this.items = items;
    }

    public synchronized List<DropBoxTableItem> getItems() {
        // Shallow copy: the caller may add or remove entries without touching the table, but the
        // items themselves are shared.
        return new ArrayList<>(items);
    }

    public synchronized List<DropBoxTableItem> getItemsClone() {
        return new ArrayList<>(items.stream().map(i -> i.clone()).collect(Collectors.toList()));
    }

    public synchronized void setItems(List<DropBoxTableItem> items) {
        this.items = items;
    }

    public synchronized List<DropBoxTableItem> listDropBoxTableItemsSortedDesc(String dropBoxName) {
        // Keeps only items of this drop box and puts the newest join first; negating the
        // comparison reverses ascending order, so timestamps 5, 9 and 0 come out as 9, 5, 0.
        return items.stream().filter(i -> i.getDropBoxName().equals(dropBoxName)).sorted((i1, i2) -> {
            return -1*Long.compare(i1.getJoinTimestamp(), i2.getJoinTimestamp());
        }).collect(Collectors.toList());
    }

    public synchronized List<DropBoxTableItem> lookupDropBoxTableItemsForNode(String dropBoxNodeName) {
        return items.stream().filter(i -> i.getDropBoxNodeName().equals(dropBoxNodeName)).collect(Collectors.toList());
    }

    public synchronized DropBoxTableItem lookupDropBoxTableItem(String dropBoxName, String dropBoxNodeName) {
        // findAny gives one match or null; if the pair occurs more than once, which item is
        // returned is not fixed.
        return items.stream()
                .filter(i -> i.getDropBoxName().equals(dropBoxName) && i.getDropBoxNodeName().equals(dropBoxNodeName))
                .findAny().orElse(null);
    }

    public synchronized DropBoxTableItem addDropBoxTableItem(String dropBoxName, String dropBoxNodeName, String owner, String mnodeName) {
        // An existing item for the pair is returned unchanged and the given owner and mnode name
        // are ignored; only when none exists is a new NONE item appended.
        DropBoxTableItem item = items.stream()
                .filter(i -> i.getDropBoxName().equals(dropBoxName) && i.getDropBoxNodeName().equals(dropBoxNodeName))
                .findAny().orElse(null);
        if (item == null) {
            item = new DropBoxTableItem(dropBoxName, dropBoxNodeName, owner, mnodeName);
            items.add(item);
        }
        return item;
    }

    public synchronized DropBoxTableItem removeDropBoxItem(String dropBoxName, String dropBoxNodeName) {
        DropBoxTableItem item;
        DropBoxTableItem removed = null;
        // Loops until no item for the pair is left, so every duplicate is removed; the last one
        // removed is returned, or null when none matched.
        while ((item = lookupDropBoxTableItem(dropBoxName, dropBoxNodeName)) != null) {
            items.remove(item);
            removed = item;
        }
        return removed;
    }

    public synchronized DropBoxTableItem addDropBoxTableItem(DropBoxTableItem item) {
        // An existing item wins and is returned, so the given item is added only for a new pair;
        // comparing the result with the argument tells which happened.
        DropBoxTableItem localItem = lookupDropBoxTableItem(item.getDropBoxName(), item.getDropBoxNodeName());
        if (localItem == null) {
            items.add(item);
            return item;
        } else {
            return localItem;
        }
    }

    public synchronized DropBoxTableItem replaceDropBoxTableItem(DropBoxTableItem item) {
        // Removing every item for the pair before appending leaves exactly one item holding it;
        // the result is the last removed item or null.
        DropBoxTableItem oldItem = removeDropBoxItem(item.getDropBoxName(), item.getDropBoxNodeName());
        items.add(item);
        return oldItem;
    }

    /**
     * Turns joined/remote items into global ones and duplicate-name items into duplicates.
     * Returns false if no item was in one of these states.
     */
    synchronized boolean updateOldStates() {
        // This check decides the return value: if it finds nothing, no state is changed and false
        // comes back.
        if (items.stream()
                .filter(i -> i.getState() == DropBoxTableItemState.ONLINE_JOINED || i.getState() == DropBoxTableItemState.DUPLICATE_NAME || i.getState() == DropBoxTableItemState.ONLINE_REMOTE).count() == 0) {
            return false;
        }
        // ONLINE_JOINED and ONLINE_REMOTE both become ONLINE_GLOBAL; other states such as
        // ONLINE_STANDALONE or OFFLINE are left alone.
        items.stream().filter(i -> i.getState() == DropBoxTableItemState.ONLINE_JOINED || i.getState() == DropBoxTableItemState.ONLINE_REMOTE).forEach(i -> i.setState(DropBoxTableItemState.ONLINE_GLOBAL));
        items.stream().filter(i -> i.getState() == DropBoxTableItemState.DUPLICATE_NAME).forEach(i -> i.setState(DropBoxTableItemState.DUPLICATE));
        return true;
    }

    @Override
    public synchronized DropBoxTable clone() {
        // Builds a fresh list of item clones, so changes to items in one table never show in the
        // other.
        DropBoxTable result = new DropBoxTable();
        result.items = new ArrayList<>();
        for (DropBoxTableItem item : items) {
            result.items.add(item.clone());
        }
        return result;
    }
}
