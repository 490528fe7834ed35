/*
 * Keeps an AVLTree of row numbers sorted by the comparator from AbstractSIndex, and the row number
 * doubles as the tree node id. build fills the tree from every row of the first column or from a
 * selection. After that, the onColumnData callbacks insert, delete or reinsert single rows, and
 * each marks sizeOnDisk unknown. Before build, or after reset, the callbacks leave the tree alone
 * and getRowIndexNode returns null. The inner classes expose the tree's child arrays, ends and
 * cursor through the RowIndexNode and RowIndex interfaces.
 */
package com.alvitra.ds.stable.index;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.lists.IntIterator;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.stable.utils.Order;
import com.alvitra.ds.stable.utils.Selection;

import java.util.List;

public class SAVLIndex extends AbstractSIndex {

    /**
     * Underlying AVL tree with sorting order.
     */
    private final AVLTree tree = new AVLTree();

    /**
     * Flag stating if this tree is primary key storage.
     */
    private boolean isPrimaryKey;

    /**
     * Flag stating if tree is built.
     */
    private boolean built;

    /**
     * Flag stating if this is unique index.
     */
    private boolean isUnique;

    /**
     * Create instance of index. Must be built before use.
     */
    public SAVLIndex(String name, boolean isPrimaryKey, boolean isUnique, List<Column> columns) {
        // A null order makes the base class sort every column ascending.
        this(name, isPrimaryKey, isUnique, columns, null);
    }

    /**
     * The tree gets its comparator and unique flag here, but it has no rows until build runs.
     */
    public SAVLIndex(String name, boolean isPrimaryKey, boolean isUnique, List<Column> columns, List<Order> order) {
        super(name, columns, order);
        tree.setComparator(getComparator());
        built = false;
        this.isUnique = isUnique;
        this.isPrimaryKey = isPrimaryKey;
        tree.setUnique(this.isUnique);
    }

    /**
     * built is copied from the metadata. No comparator is attached yet, because the columns are
     * empty; buildColumnsMetadata sets one once the columns are known.
     */
    public SAVLIndex(SIndexMetadata metadata) {
        super(metadata);
        built = metadata.isBuilt();
        isUnique = metadata.isUnique();
        isPrimaryKey = metadata.isPrimaryKey();
        tree.setUnique(this.isUnique);
    }

    /**
     * Does nothing when already built. With no columns, nothing is inserted and built stays false.
     * The comparator is set again because invalidate may have dropped the cached one. The row
     * count comes from column 0, so for 5 rows, rows 0 to 4 are inserted after allocating room for
     * 5.
     */
    @Override
    public void build() {

        if (built) {
            return;
        }

        if (columns.size() > 0) {

            tree.setComparator(getComparator());

            int size = columns.get(0).size();

            tree.allocate(size);
            
            for (int i = 0; i < size; i++) {
                tree.insert(i);
            }

            built = true;
        }

    }

    /**
     * Same as build(), but only the rows produced by the selection's iterator are inserted, after
     * allocating selection.size() slots.
     */
    @Override
    public void build(Selection selection) {

        if (built) {
            return;
        }

        if (columns.size() > 0) {

            tree.setComparator(getComparator());
            
            tree.allocate(selection.size());

            IntIterator iterator = selection.iterator();
            while (iterator.hasNext()) {
                tree.insert(iterator.nextInt());
            }

            built = true;
        }
    }

    @Override
    public void reset() {
        tree.reset();
        built = false;
    }

    @Override
    public boolean isBuilt() {
        return built;
    }

    @Override
    public long sizeInMemoryData() {
        return tree.sizeInMemoryData();
    }

    @Override
    public long sizeInMemoryFull() {
        return tree.sizeInMemoryFull();
    }

    @Override
    public SIndexType getType() {
        return SIndexType.AVL;
    }

    @Override
    public int size() {
        return tree.nodesCount();
    }
    
    @Override
    public boolean isUnique() {
        return isUnique;
    }
    
    @Override
    public boolean isPrimaryKey() {
        return isPrimaryKey;
    }

    /**
     * When not built, the tree is reset instead of trimmed.
     */
    @Override
    public void trimToSize() {
        if (!built) {
            reset();
        } else {
            tree.trimToSize();
        }
    }

    @Override
    public void defrag(int[] moveMap, boolean withTrim) {
        if (!built) {
            reset();
        } else {
            tree.defrag(moveMap, withTrim);
        }
    }    

    /**
     * sizeOnDisk is marked unknown even when the tree is not built. Only error code -104 from the
     * insert is rethrown, as error 104 carrying this index's name.
     */
    @Override
    public void onColumnDataAppended(int dataIndex) {
        this.sizeOnDisk = -1;
        if (!built) {
            return;
        }
        try {
            tree.insert(dataIndex);
        } catch (DataspaceException exception) {
            if (exception.getErrorCode() == -104) {
                throw com.alvitra.ds.error.Error.error(104, getName());
            }
        }
    }

    /**
     * The row is dropped from the tree only when built; sizeOnDisk becomes unknown either way.
     */
    @Override
    public void onColumnDataRemoved(int dataIndex) {
        this.sizeOnDisk = -1;
        if (!built) {
            return;
        }
        tree.delete(dataIndex);        
    }

    /**
     * The row is deleted and inserted again so that it takes the tree position matching its new
     * values; a -104 on the reinsert becomes error 104 with the index name.
     */
    @Override
    public void onColumnDataChanged(int dataIndex) {
        this.sizeOnDisk = -1;
        if (!built) {
            return;
        }
        tree.delete(dataIndex);
        try {
            tree.insert(dataIndex);
        } catch (DataspaceException exception) {
            if (exception.getErrorCode() == -104) {
                throw com.alvitra.ds.error.Error.error(104, getName());
            }
        }
    }

    /**
     * built is set to true even if the index was never built, so an empty tree counts as a built
     * index for an empty column.
     */
    @Override
    public void onColumnDataCleared() {
        this.sizeOnDisk = -1;
        tree.reset();
        built = true;
    }

    public AVLTree getTree() {
        return tree;
    }

    /**
     * The comparator can only be attached after the superclass has filled columns from the table.
     */
    @Override
    public void buildColumnsMetadata(SnapshotTable table) {
        super.buildColumnsMetadata(table);
        tree.setComparator(getComparator());
    }

    @Override
    public RowIndexNode getRowIndexNode() {
        if (built) {
            return new SAVLRowIndexNode();
        }
        return null;
    }

    /**
     * Node ids are row numbers, so value returns its argument. The child arrays are read with one
     * subtracted, so a stored 0 comes out as -1, which these methods treat as no node.
     */
    class SAVLRowIndexNode implements RowIndexNode {

        @Override
        public int left(int xx) {
            if (xx == -1) {
                return -1;
            }
            return tree.getLefts()[xx] - 1;
        }

        @Override
        public int right(int xx) {
            if (xx == -1) {
                return -1;
            }
            return tree.getRights()[xx] - 1;
        }

        @Override
        public int root() {
            return tree.getRoot();
        }

        @Override
        public int value(int xx) {

            return xx;
        }

        @Override
        public int first() {
            return tree.first();
        }

        @Override
        public int last() {
            return tree.last();
        }

        @Override
        public boolean isEmpty() {
            return tree.nodesCount() == 0;
        }

        @Override
        public RowIndex getRowIndex(int start) {
            return new SAVLRowIndex(start);
        }

    }

    /**
     * A start of -1 opens the cursor at the tree's last node. next and previous return null when
     * nothing remains or the tree iterator yields -1; otherwise they return this same object, so
     * every caller shares one cursor.
     */
    class SAVLRowIndex implements RowIndex {

        private final com.alvitra.ds.stable.index.AVLTree.AVLTreeIterator iterator;

        public SAVLRowIndex(int start) {
            if (start == -1) {
                iterator = tree.iterator(tree.last());
            } else {
                iterator = tree.iterator(start);
            }
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public RowIndex next() {
            if (!hasNext()) {
                return null;
            }
            int x = iterator.next();
            if (x == -1) {
                return null;
            }
            return this;
        }

        @Override
        public boolean hasPrevious() {
            return iterator.hasPrevious();
        }

        @Override
        public RowIndex previous() {
            if (!hasPrevious()) {
                return null;
            }
            int x = iterator.previous();
            if (x == -1) {
                return null;
            }
            return this;
        }

        /**
         * Row number at the cursor's current position in the tree.
         */
        @Override
        public int currentIndex() {
            return iterator.current();
        }

    }
}
