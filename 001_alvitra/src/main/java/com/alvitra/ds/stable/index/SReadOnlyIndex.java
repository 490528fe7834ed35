/*
 * Keeps the table's row numbers sorted by the index comparator in one int array that is built once
 * and thrown away on any column change. Each build fills orderArray and sorts it with
 * getComparator(); the onColumnData callbacks call reset, so the index must be built again before
 * use. SReadOnlyRowIndexNode presents the sorted array as an implicit binary search tree over
 * array slots. RowIndexArray walks those slots in order and skips rows found in the table's
 * deleted-row selection. defrag rewrites the stored row numbers after rows move, without sorting
 * again.
 */
package com.alvitra.ds.stable.index;

import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.lists.IntIterator;
import com.alvitra.ds.stable.table.DeletedRowsSelection;
import com.alvitra.ds.stable.utils.ArraySort;
import com.alvitra.ds.stable.utils.Order;
import com.alvitra.ds.stable.utils.Selection;

import java.util.Arrays;
import java.util.List;

/**
 * Represents read-only index, that can be only built. Any change of column
 * data resets it, so it needs to be built again.
 *
 *
 */
public class SReadOnlyIndex extends AbstractSIndex {

    /**
     * Set true by either build method even when there are no columns, in which case orderArray
     * stays null and size() reports 0.
     */
    private boolean built;

    /**
     * Slot i holds the row number that ranks i-th under the comparator; for example {4, 0, 2}
     * means row 4 sorts first.
     */
    private int[] orderArray;

    public SReadOnlyIndex(final String name, final List<Column> columns) {
        super(name, columns, null);
    }

    public SReadOnlyIndex(final String name, final List<Column> columns, final List<Order> order) {
        super(name, columns, order);
        built = false;
    }

    public SReadOnlyIndex(final String name, final Column... columns) {
        this(name, Arrays.asList(columns));
    }

    public SReadOnlyIndex(SIndexMetadata metadata) {
        super(metadata);
        this.built = metadata.isBuilt();
        // Only allocates an array of the recorded size; its entries start as zero and are not
        // filled here.
        this.orderArray = isBuilt() ? new int[metadata.getSize()] : null;
    }

    /**
     * builds this index with order according to comparator.
     */
    @Override
    public void build() {
        if (built) {
            return;
        }
        // With no columns there is nothing to sort, but the index is still marked built.
        if (columns.size() > 0) {
            // The row count is taken from the first column, so every row from 0 to size-1 is
            // indexed.
            orderArray = new int[columns.get(0).size()];
            for (int i = 0; i < orderArray.length; i++) {
                orderArray[i] = i;
            }
            ArraySort.quickSort(orderArray, getComparator());
        }
        built = true;
    }

    @Override
    public void build(final Selection selection) {
        if (built) {
            return;
        }
        if (columns.size() > 0) {
            // The array is sized from selection.size() and filled in iteration order, and only
            // then sorted.
            orderArray = new int[selection.size()];
            IntIterator iterator = selection.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                orderArray[i++] = iterator.nextInt();
            }
            ArraySort.quickSort(orderArray, getComparator());
        }
        built = true;
    }

    /**
     * removes all data from this index and makes it not built.
     *
     */
    @Override
    public void reset() {
        this.orderArray = null;
        this.built = false;
        // -1 clears the recorded disk size held in AbstractSIndex, so a reset index reports no
        // stored size.
        this.sizeOnDisk = -1;
    }

    /**
     * is True if index is alraedy built, false otherwise.
     *
     * @return
     */
    @Override
    public boolean isBuilt() {
        return built;
    }

    public int[] getOrderArray() {
        return this.orderArray;
    }

    /**
     * Get size of index data in memory.
     *
     * @return
     */
    @Override
    public long sizeInMemoryData() {
        // Four bytes per int entry, counted only while the index is built and valid; 1000 rows
        // give 4000.
        return isBuilt() && isValid() ? orderArray.length * 4 : 0;
    }

    @Override
    public long sizeInMemoryFull() {
        // Counts the array whenever it is allocated, whether or not it is built or valid.
        return orderArray != null ? orderArray.length * 4 : 0;
    }

    @Override
    public SIndexType getType() {
        return SIndexType.READ_ONLY;
    }

    /**
     * get size of index (number of indexed elements withing index)
     *
     * @return
     */
    @Override
    public int size() {
        return orderArray != null ? orderArray.length : 0;
    }

    /**
     * return is index is unique (meaning that every index row has only one
     * matching table row)
     *
     * @return
     */
    @Override
    public boolean isUnique() {
        return false;
    }

    /**
     * is this index a primary key index
     *
     * @return
     */
    @Override
    public boolean isPrimaryKey() {
        return false;
    }

    @Override
    public void onColumnDataAppended(int dataIndex) {
        // The sorted order cannot be patched in place, so any append, removal or change drops the
        // whole array.
        reset();
    }

    @Override
    public void onColumnDataRemoved(int dataIndex) {
        reset();
    }

    @Override
    public void onColumnDataChanged(int dataIndex) {
        reset();
    }

    @Override
    public void onColumnDataCleared() {
        sizeOnDisk = -1;
        // When the first column is empty, an empty array is kept and the built flag is left
        // unchanged; otherwise the index is fully reset.
        if (columns.get(0).dataSize() == 0) {
            orderArray = new int[0];
        } else {
            reset();
        }
    }

    @Override
    public RowIndexNode getRowIndexNode() {
        // Callers get null until the index has been built.
        return built ? new SReadOnlyRowIndexNode() : null;
    }

    @Override
    public void trimToSize() {
        // A built index is already exact in size; only an unbuilt one is released.
        if (!built) {
            reset();
        }
    }

    @Override
    public void defrag(int[] moveMap, boolean withTrim) {
        if (!built) {
            return;
        }
        //go through order array, and change according to moveMap
        for (int i = 0; i < orderArray.length; i++) {
            int from = orderArray[i];
            // moveMap is indexed by the old row number and holds the new row number plus one; a
            // value of zero or less leaves the entry as it is. For example, moveMap[7] = 3 turns
            // row 7 into row 2.
            int to = moveMap[from];
            if (to > 0) {
                to = to -1;
                orderArray[i] = to;
            }
        }
        if (withTrim) {
            trimToSize();
        }
    }

    /**
     * Node ids are array slots, and value(ix) maps a slot to its row. left and right narrow a
     * shared start/end window, so the calls must follow a single root-to-leaf path, each call
     * taking the slot the previous call returned.
     */
    private class SReadOnlyRowIndexNode implements RowIndexNode {

        private int start;
        private int end;

        public SReadOnlyRowIndexNode() {
            if (isEmpty()) {
                start = -1;
                end = -1;
            } else {
                start = 0;
                end = orderArray.length;
            }
        }

        @Override
        public int left(int ix) {
            if (isEmpty()) {
                return -1;
            }
            if (start != ix) {
                // Example with length 10: root() gives 5; left(5) sets end to 5 and returns 2;
                // right(2) sets start to 3 and returns (5+2)/2 = 3.
                end = ix;
                return (start + ix) / 2;
            } else {
                return -1;
            }
        }

        @Override
        public int right(int ix) {
            if (isEmpty()) {
                return -1;
            }
            // -1 means ix is the last slot of the current window, so there is no right child.
            if (end - 1 != ix) {
                start = ix + 1;
                return (end + ix) / 2;
            }
            return -1;
        }

        @Override
        public int root() {
            if (isEmpty()) {
                return -1;
            }
            return (start + end) / 2;
        }

        @Override
        public int value(int ix) {
            if (isEmpty()) {
                return -1;
            }
            return orderArray[ix];
        }

        @Override
        public int first() {
            if (isEmpty()) {
                return -1;
            }
            return orderArray.length > 0 ? 0 : -1;
        }

        @Override
        public int last() {
            if (isEmpty()) {
                return -1;
            }
            return orderArray.length > 0 ? orderArray.length - 1 : -1;
        }

        @Override
        public boolean isEmpty() {
            return orderArray == null || orderArray.length == 0;
        }

        @Override
        public RowIndex getRowIndex(int of) {
            if (isEmpty()) {
                return new RowIndexSequence(-1, 0, null);
            }
            // An argument of -1 starts the cursor at the last slot, which allows walking backwards
            // from the end.
            return new RowIndexArray(of == -1 ? orderArray.length - 1 : of);
        }

    }

    /**
     * Cursor over positions 0 to count-1 that skips any position whose index(x) is in removedRows;
     * -1 marks an unknown or missing current, next or previous position.
     */
    public static class RowIndexSequence implements RowIndex {

        protected final int count;
        protected int current;
        protected int next;
        protected int previous;
        private DeletedRowsSelection removedRows;

        public RowIndexSequence(final int start, final int count, final DeletedRowsSelection removedRows) {
            this.count = count;
            this.current = start;
            this.next = start;
            this.previous = start;
            this.removedRows = removedRows;
            // A start outside the range, or a count of zero, leaves an exhausted cursor whose
            // next() and previous() return null.
            if (count == 0 || current >= count) {
                this.current = -1;
                this.next = -1;
                this.previous = -1;
            }
            //position next on a row that is not deleted
            hasNext();
        }
        

        @Override
        public boolean hasNext() {
            //if removedRows is set up, check if next index is deleted. if so, remove it
            if (next != -1) {
                // The cached next is checked again because its row may have been deleted since it
                // was found.
                if (removedRows != null && removedRows.contains(index(next))) {
                    next = -1;
                }
            }
            // Scans forward from current+1; for example, with current 2, count 5 and positions 3
            // and 4 deleted, next ends at -1 and the method returns false.
            if (next == -1 && current != -1) {
                next = current + 1;
                if (next >= count) {
                    next = -1;
                }
                while (next != -1 && removedRows != null && removedRows.contains(index(next))) {
                    next++;
                    if (next >= count) {
                        next = -1;
                    }
                }
            }
            return next != -1;
        }

        @Override
        public RowIndex next() {
            if (!hasNext()) {
                return null;
            }
            // Moves this same object and clears both caches. Because next starts equal to start,
            // the first next() lands on start itself, not on start+1.
            current = next;
            next = -1;
            previous = -1;
            if (current == -1) {
                return null;
            }
            return this;
        }

        @Override
        public boolean hasPrevious() {
            if (previous != -1) {
                if (removedRows != null && removedRows.contains(index(previous))) {
                    previous = -1;
                }
            }
            if (previous == -1 && current != -1) {
                previous = current - 1;
                if (previous < 0) {
                    previous = -1;
                }
                while (previous != -1 && removedRows != null && removedRows.contains(index(previous))) {
                    previous--;
                    if (previous < 0) {
                        previous = -1;
                    }
                }
            }
            return previous != -1;
        }

        @Override
        public RowIndex previous() {
            if (!hasPrevious()) {
                return null;
            }
            current = previous;
            next = -1;
            previous = -1;
            if (current == -1) {
                return null;
            }
            return this;
        }

        @Override
        public int currentIndex() {
            return index(current);
        }

        /**
         * Identity mapping, so currentIndex() equals the position, and deleted rows are checked
         * against positions.
         */
        protected int index(int x) {
            return x;
        }
    }

    private class RowIndexArray extends RowIndexSequence {

        public RowIndexArray(int start) {
            // Deleted rows come from the first column's snapshot table; without columns nothing is
            // skipped.
            super(start, orderArray.length, columns.size() > 0 ? columns.get(0).getSnapshotTable().getDeletedRows() : null);
        }

        @Override
        protected int index(int x) {
            // Returns -1 when x is out of range, or once orderArray has been set to null or
            // replaced by an array longer than count.
            return orderArray != null && count >= orderArray.length ? (x >= 0 && x < count ? orderArray[x] : -1) : -1;
        }
    }
}
