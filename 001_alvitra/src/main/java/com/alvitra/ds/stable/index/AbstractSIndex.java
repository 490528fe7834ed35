/*
 * Base for indexes over table columns, keeping their identity, the column list, a sort order per
 * column, a validity flag and a cached row comparator. An index is made either from live columns
 * or from metadata; in the second case only the column names are known until buildColumnsMetadata
 * looks the columns up in a table. getComparator orders row numbers column by column, and
 * subclasses pass it to their storage. The two iterators walk the RowIndexNode a subclass
 * supplies, starting from its first or last entry.
 */
package com.alvitra.ds.stable.index;

import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.lists.IntComparator;
import com.alvitra.ds.stable.lists.IntIterator;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.stable.utils.Order;
import com.alvitra.ds.stable.utils.Selection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public abstract class AbstractSIndex implements SIndex {

    /**
     * Unique id for this index.
     */
    private final String id;

    /**
     * Logical name for this index.
     */
    private String name;

    /**
     * List of column names for this index.
     */
    protected List<String> columnNames = new ArrayList<>();

    /**
     * List of columns.
     */
    protected List<Column> columns = new ArrayList<Column>();

    /**
     * Flag stating if this index is valid.
     */
    protected boolean valid;

    /**
     * Size on disk for the index.
     */
    protected long sizeOnDisk = -1;

    /**
     * Comparator for this index.
     */
    private IntComparator comparator = null;

    /**
     * Orders
     */
    private List<Order> order = new ArrayList<>();

    /**
     * columns is copied into a new list, but a non-null order list is kept by reference. With
     * order null, each column gets ASC, so two columns give [ASC, ASC]. order needs an entry for
     * each column, because getComparator reads order.get(i) for every column index.
     */
    public AbstractSIndex(String name, List<Column> columns, List<Order> order) {
        id = UUID.randomUUID().toString();
        this.name = name;
        this.columns = new ArrayList<>(columns);
        this.columnNames.addAll(columns.stream().map(c -> c.name()).collect(Collectors.toList()));
        this.order = order != null ? order : columns.stream().map(c -> Order.ASC).collect(Collectors.toList());
        valid = true;
    }

    public AbstractSIndex(String name, Column... columns) {
        this(name, Arrays.asList(columns), null);
    }

    /**
     * The columns list stays empty here, so buildColumnsMetadata must run before getComparator:
     * with no columns, getComparator takes the single-column branch and columns.get(0) throws.
     */
    public AbstractSIndex(SIndexMetadata metadata) {
        id = metadata.getId();
        name = metadata.getName();
        columns = new ArrayList<>();
        columnNames.addAll(metadata.getColumns());
        valid = true;
        order = new ArrayList<>(metadata.getOrder());
    }

    @Override
    public abstract void build();

    @Override
    public abstract void build(Selection selection);

    @Override
    public abstract void reset();

    @Override
    public abstract boolean isBuilt();

    @Override
    public abstract long sizeInMemoryData();

    @Override
    public abstract long sizeInMemoryFull();

    @Override
    public abstract SIndexType getType();

    /**
     * Clearing the cached comparator makes the next getComparator call build a new one from the
     * current columns and order.
     */
    @Override
    public void invalidate() {
        reset();
        valid = false;
        comparator = null;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void rename(String name) {
        this.name = name;
    }

    @Override
    public List<Column> getColumns() {
        return columns;
    }

    /**
     * Both lists are updated, but the result reflects only the column list; columnNames.remove
     * drops the first entry with that name.
     */
    @Override
    public boolean removeColumn(Column column) {
        boolean deleted = columns.remove(column);
        columnNames.remove(column.name());
        return deleted;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Appends instead of replacing, so every call adds one more copy of each named column, in
     * columnNames order.
     */
    @Override
    public void buildColumnsMetadata(SnapshotTable table) {
        for (String name : columnNames) {
            columns.add(table.column(name));
        }
    }

    /**
     * -1 is the starting value and is also written back by SAVLIndex when data changes, standing
     * for a size not yet known.
     */
    @Override
    public long sizeOnDisk() {
        return sizeOnDisk;
    }
    @Override
    public abstract int size();

    @Override
    public void setSizeOnDisk(long sizeOnDisk) {
        this.sizeOnDisk = sizeOnDisk;
    }

    @Override
    public List<Order> getOrder() {
        return order;
    }

    /**
     * Built once and cached until invalidate. With two or more columns, rows are compared on
     * column 0 using order.get(0), and the next column is consulted only while the results are 0.
     * Example: rows 4 and 9 equal in column 0 but different in column 1 are decided by column 1.
     * With a single column, that column's own row comparator is used directly.
     */
    protected IntComparator getComparator() {
        if (comparator == null) {
            if (columns.size() > 1) {
                comparator = new IntComparator() {
                    @Override
                    public int compare(Integer i1, Integer i2) {
                        // The boxed overload unboxes and defers to the int version, so both give
                        // the same result.
                        return compare(i1.intValue(), 
                                i2.intValue());
                    }

                    /**
                     * Compare values in two rows.
                     * 
                     * @param i1 Row 1.
                     * @param i2 Row 2.
                     */
                    @Override
                    public int compare(int i1, int i2) {
                        for (int i = 0; i < columns.size(); i++) {
                            int result = columns.get(i).rowComparator(order.get(i)).compare(i1, i2);
                            if (result != 0) {
                                return result;
                            }
                        }
                        return 0;
                    }
                };
            } else {
                comparator = 
                        columns.get(0).rowComparator(order.get(0));
            }
        }
        return comparator;
    }

    /**
     * getRowIndexNode must not return null; SAVLIndex returns null while it is not built, so call
     * this only on a built index. A first() of -1 means no entries, and an iterator that reports
     * nothing is returned.
     */
    @Override
    public IntIterator iterator() {
        SIndex.RowIndexNode rowIndexNode = getRowIndexNode();
        int xx = rowIndexNode.first();
        if (xx == -1) {
            return new IntIterator() {

                @Override
                public int nextInt() {
                    return -1;
                }

                @Override
                public boolean hasNext() {
                    return false;
                }
            };
        }
        RowIndex rowIndex = rowIndexNode.getRowIndex(xx);

        return new IntIterator() {

            // The cursor is advanced with next() before currentIndex is read, so each value
            // returned is the position reached by that step.
            @Override
            public int nextInt() {
                rowIndex.next();
                return rowIndex.currentIndex();
            }

            @Override
            public boolean hasNext() {
                return rowIndex.hasNext();
            }
        };

    }

    /**
     * Mirror of iterator(): it starts at last() and steps with previous(), so rows come in reverse
     * index order.
     */
    @Override
    public IntIterator reverseIterator() {
        SIndex.RowIndexNode rowIndexNode = getRowIndexNode();

        int xx = rowIndexNode.last();
        if (xx == -1) {
            return new IntIterator() {

                @Override
                public int nextInt() {
                    return -1;
                }

                @Override
                public boolean hasNext() {
                    return false;
                }
            };
        }
        RowIndex rowIndex = rowIndexNode.getRowIndex(xx);

        return new IntIterator() {

            @Override
            public int nextInt() {
                rowIndex.previous();
                return rowIndex.currentIndex();
            }

            @Override
            public boolean hasNext() {
                return rowIndex.hasPrevious();
            }
        };
    }

    @Override
    public abstract void onColumnDataRemoved(int dataIndex);

    @Override
    public abstract void onColumnDataAppended(int dataIndex);

    @Override
    public abstract void onColumnDataChanged(int dataIndex);

    @Override
    public abstract void onColumnDataCleared();

    @Override
    public abstract RowIndexNode getRowIndexNode();

    @Override
    public abstract void trimToSize() ;

    @Override
    public abstract void defrag(int[] moveMap, boolean withTrim);

    @Override
    public abstract boolean isUnique();

    @Override
    public abstract boolean isPrimaryKey();

    /**
     * Prefix test on column names. An index on (a, b, c) suits [a, b] and [a], but not [b], and
     * not [a, b, c, d], which is longer than the index. An empty names array always matches.
     */
    @Override
    public boolean isGoodForColumns(String[] names) {
        if(getColumns().size() < names.length) {
            return false;
        }
        for(int i=0;i<names.length;i++) {
            if(!getColumns().get(i).name().equals(names[i])) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Needs the same length and the same value at every position; comparing with != is enough
     * because Order values are compared by identity.
     */
    @Override
    public boolean isOrder(Order[] order) {
        if(this.order.size() != order.length) {
            return false;
        }
        for(int i=0;i<order.length;i++) {
            if(this.order.get(i) != order[i]) {
                return false;
            }
        }
        return true;
    }
    
}
