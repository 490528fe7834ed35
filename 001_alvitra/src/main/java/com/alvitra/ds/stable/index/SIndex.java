package com.alvitra.ds.stable.index;

import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.lists.IntIterator;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.stable.utils.Order;
import com.alvitra.ds.stable.utils.Selection;

import java.util.List;

/**
 * This is an interface for indexes that provides method to work with indexes.
 *
 *
 */
public interface SIndex {

    /**
     * builds this index with order according to comparator
     */
    void build();

    /**
     * builds index with only rows given in selection as a parameter.
     *
     * @param selection
     */
    void build(final Selection selection);

    /**
     * removes all data from this index and makes it not built.
     */
    void reset();

    /**
     * is True if index is alraedy built, false otherwise.
     *
     * @return
     */
    boolean isBuilt();

    /**
     * Get size of index data in memory.
     *
     * @return
     */
    long sizeInMemoryData();

    /**
     * get size of index data and index metadata in memory
     *
     * @return
     */
    long sizeInMemoryFull();

    /**
     * method that returns type of this index.
     *
     * @return
     */
    SIndexType getType();

    /**
     * get size of index (number of indexed elements withing index)
     *
     * @return
     */
    int size();

    /**
     * return is index is unique (meaning that every index row has only one
     * matching table row)
     *
     * @return
     */
    boolean isUnique();

    /**
     * is this index a primary key index
     *
     * @return
     */
    boolean isPrimaryKey();

    /**
     * Invalidates this index, meaning it needs to be rebuilt before being used.
     */
    void invalidate();

    /**
     * checks if this index is valid (if true then it does not need to be rebuilt
     * for using)
     *
     * @return
     */
    boolean isValid();

    /**
     * get name of this index.
     *
     * @return
     */
    String getName();

    /**
     * rename index
     */
    void rename(String name);

    /**
     * retrieve list of columns for which index is built.
     *
     * @return
     */
    List<Column> getColumns();

    /**
     * method to remove columns from index, If column does not exits, nothing
     * happends. Returns true if collumn existed, and is now removed, false
     * otherwise
     *
     * @param columnToRemove
     * @return
     */
    boolean removeColumn(final Column columnToRemove);

    /**
     * return ID representing ID of this index
     *
     * @return
     */
    String getId();

    /**
     * method to setup additional metadata from columns after deserialization of
     * index is done. Should be called before index is being used.
     *
     * @param table
     */
    void buildColumnsMetadata(final SnapshotTable table);

    /**
     * method to retrieve size of index on disk (Including any leftovers of
     * deleted index)
     *
     * @return
     */
    long sizeOnDisk();

    /**
     * method to set size of index on disk. It is used when index is
     * deserialized.
     *
     * @param sizeOnDisk
     */
    void setSizeOnDisk(final long sizeOnDisk);

    /**
     * get order (order list) for index (not all indexes support order setting)
     *
     * @return
     */
    List<Order> getOrder();

    /**
     * iterator for iterating over rowIndex
     *
     * @return
     */
    IntIterator iterator();

    /**
     * This method return reversed iterator for iterating backward :).
     *
     * @return
     */
    IntIterator reverseIterator();

    /**
     * called when column data at given index is removed
     *
     * @param dataIndex
     */
    void onColumnDataRemoved(int dataIndex);

    /**
     * called when column data at given index is appended
     *
     * @param dataIndex
     */
    void onColumnDataAppended(int dataIndex);

    /**
     * called when column data at given index is changed
     *
     * @param dataIndex
     */
    void onColumnDataChanged(int dataIndex);

    /**
     * called when column data is cleared
     */
    void onColumnDataCleared();

    /**
     * Only for internal use! This iterator allows iteration over internal
     * representaiton of AVLIndex index (returing nodes by nodes) along with
     * method allowing iteration on each internal node separatelly.
     *
     * @return
     */
    RowIndexNode getRowIndexNode();

    /**
     * This method will try to make all internal structures as small as possible
     * (remove free space) but at the time great deal that it will still work as
     * index that is full
     */
    void trimToSize();

    /**
     * This is internal method needs to be called when snapshot is in defrag. It
     * will make structure of index good.
     *
     * @param moveMap
     */
    void defrag(final int[] moveMap, final boolean withTrim);

    /**
     * This method checks if provided index can be applied to specific columns.
     * If yes, then, it is good index (as input it is art of secondary view with
     * column list).
     *
     * @param columnNames
     * @return
     */
    boolean isGoodForColumns(final String[] columnNames);

    /**
     * check if this index is ordered acording to provided order list
     *
     * @param order
     * @return
     */
    boolean isOrder(final Order[] order);

    /**
     * Cursor over positions of an index in its sort order, skipping deleted rows; next and
     * previous return null when no row is left, and currentIndex gives the table row at the
     * current position.
     */
    interface RowIndex {

        boolean hasNext();

        RowIndex next();

        boolean hasPrevious();

        RowIndex previous();

        int currentIndex();
    }

    /**
     * Tree-shaped walk over an index, addressed by position ints; -1 means no node (empty index,
     * or no child on that side).
     */
    interface RowIndexNode {

        /**
         * Returns the left child of the given position, or -1 if there is none.
         */
        int left(int of);

        /**
         * Returns the right child of the given position, or -1 if there is none.
         */
        int right(int of);

        int root();

        /**
         * Returns the table row stored at the given position.
         */
        int value(int val);

        int first();

        int last();

        boolean isEmpty();

        /**
         * Returns a cursor starting at the given position; in the read-only index, -1 starts it at
         * the last position.
         */
        RowIndex getRowIndex(int of);
    }

}
