/*
 * Presents an existing Column as a view limited to a fixed Selection by forwarding calls to the
 * parent it was built with. Several calls without a Selection argument, such as size, isEmpty,
 * first, last, unique, difference, the missing-value counts and the asXxxColumn conversions, are
 * sent to the parent's Selection overload with the stored selection. Other calls reach the parent
 * unchanged, including row-indexed getters and setters and all mutators. The wrapper keeps no data
 * of its own, so a write through it changes the parent. Overloads that take a Selection use their
 * argument in place of the stored one.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.lists.IntComparator;
import com.alvitra.ds.stable.lists.IntIterator;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.stable.utils.Order;
import com.alvitra.ds.stable.utils.Selection;

/**
 * Class of which only use is to wrap column and its selection
 */
public class ColumnWrapper implements Column {

    /**
     * Held by reference, not copied, so other holders of this column see writes made through the
     * wrapper.
     */
    private final Column parent;

    /**
     * Protected so subclasses can read it; the constructor stores the given object itself without
     * copying it.
     */
    protected final Selection selection;

    /**
     * Neither argument is checked: a null parent makes every forwarded call throw
     * NullPointerException, and a null selection is passed on as-is to the parent's Selection
     * overloads.
     */
    public ColumnWrapper(final Column parent, final Selection selection) {
        this.parent = parent;
        this.selection = selection;
    }

    @Override
    public String name() {
        return parent.name();
    }

    @Override
    public Column setName(String name) {
        parent.setName(name);
        return this;
    }

    @Override
    public String id() {
        return parent.id();
    }

    @Override
    public ColumnType type() {
        return parent.type();
    }

    @Override
    public String comment() {
        return parent.comment();
    }

    @Override
    public void setComment(final String comment) {
        parent.setComment(comment);
    }

    @Override
    public ColumnMetadata columnMetadata() {
        return parent.columnMetadata();
    }

    /**
     * This asks the parent without the stored selection, whereas size below passes it, so the two
     * results can differ.
     */
    @Override
    public int dataSize() {
        return parent.dataSize();
    }

    @Override
    public int size() {
        return parent.size(selection);
    }

    @Override
    public int size(final Selection selection) {
        return parent.size(selection);
    }

    @Override
    public int capacity() {
        return parent.capacity();
    }

    @Override
    public int columnWidth() {
        return parent.columnWidth();
    }

    @Override
    public int byteSize() {
        return parent.byteSize();
    }

    /**
     * Table and index are set on the parent, so attaching the wrapper to a table also registers
     * the underlying column.
     */
    @Override
    public void setSnapshotTable(SnapshotTable table) {
        parent.setSnapshotTable(table);
    }

    @Override
    public SnapshotTable getSnapshotTable() {
        return parent.getSnapshotTable();
    }

    @Override
    public void setIndex(int tableIndex) {
        parent.setIndex(tableIndex);
    }

    @Override
    public int getIndex() {
        return parent.getIndex();
    }

    /**
     * Appends, removals, clear, sorts and fills all change the parent for every holder. The stored
     * selection is never adjusted by them, so after a sort or removal it still names the same row
     * numbers.
     */
    @Override
    public void appendObject(Object value) {
        parent.appendObject(value);
    }

    /**
     * The parent compares the given row numbers directly; row1 is not translated through the
     * stored selection.
     */
    @Override
    public int compare(int row1, Column column2, int row2) {
        return parent.compare(row1, column2, row2);
    }

    @Override
    public void append(Column column, int row) {
        parent.append(column, row);
    }

    @Override
    public void appendMissing() {
        parent.appendMissing();
    }

    /**
     * Row-indexed setters pass the index straight to the parent, so a write can land on a row the
     * stored selection leaves out.
     */
    @Override
    public void setObject(int index, Object object) {
        parent.setObject(index, object);
    }

    @Override
    public void setString(int row, String value) {
        parent.setString(row, value);
    }

    @Override
    public void setInt(int row, int value) {
        parent.setInt(row, value);
    }

    @Override
    public void setShort(int row, short value) {
        parent.setShort(row, value);
    }

    @Override
    public void setLong(int row, long value) {
        parent.setLong(row, value);
    }

    @Override
    public void setFloat(int row, float value) {
        parent.setFloat(row, value);
    }

    @Override
    public void setDouble(int row, double value) {
        parent.setDouble(row, value);
    }

    @Override
    public void setBoolean(int row, boolean value) {
        parent.setBoolean(row, value);
    }

    @Override
    public void append(Column column) {
        parent.append(column);
    }

    @Override
    public void assignWithValue(Object object) {
        parent.assignWithValue(object);
    }

    @Override
    public void fillWithValue(Object object, int size) {
        parent.fillWithValue(object, size);
    }

    @Override
    public void sortAscending() {
        parent.sortAscending();
    }

    @Override
    public void sortDescending() {
        parent.sortDescending();
    }

    @Override
    public void trimToSize() {
        parent.trimToSize();
    }

    @Override
    public void removeLast() {
        parent.removeLast();
    }

    @Override
    public void clear() {
        parent.clear();
    }

    /**
     * Empty copies are whatever the parent builds; the wrapper attaches no selection to them.
     */
    @Override
    public Column emptyCopy() {
        return parent.emptyCopy();
    }

    @Override
    public Column emptyCopy(int rowSize) {
        return parent.emptyCopy(rowSize);
    }

    /**
     * Unlike trimToSelection below, copy does not hand the stored selection to the parent.
     */
    @Override
    public Column copy() {
        return parent.copy();
    }

    @Override
    public Column trimToSelection() {
        return parent.trimToSelection(selection);
    }

    @Override
    public Column trimToSelection(Selection selection) {
        return parent.trimToSelection(selection);
    }

    /**
     * Reads go by the given index, not by position within the selection: with a selection of rows
     * {2, 5}, getString(0) asks the parent for row 0, not row 2.
     */
    @Override
    public String getString(int row) {
        return parent.getString(row);
    }

    @Override
    public Object getObject(int row) {
        return parent.getObject(row);
    }

    @Override
    public int getInt(int row) {
        return parent.getInt(row);
    }

    @Override
    public short getShort(int row) {
        return parent.getShort(row);
    }

    @Override
    public long getLong(int row) {
        return parent.getLong(row);
    }

    @Override
    public float getFloat(int row) {
        return parent.getFloat(row);
    }

    @Override
    public double getDouble(int row) {
        return parent.getDouble(row);
    }

    @Override
    public boolean getBoolean(int row) {
        return parent.getBoolean(row);
    }

    /**
     * The answer depends on the stored selection as well as on the parent's data.
     */
    @Override
    public boolean isEmpty() {
        return parent.isEmpty(selection);
    }

    @Override
    public boolean isEmpty(Selection selection) {
        return parent.isEmpty(selection);
    }

    @Override
    public byte[] asBytes(int rowNumber) {
        return parent.asBytes(rowNumber);
    }

    @Override
    public boolean isMissing(int row) {
        return parent.isMissing(row);
    }

    @Override
    public IntComparator rowComparator(Order order) {
        return parent.rowComparator(order);
    }

    @Override
    public IntComparator rowComparator() {
        return parent.rowComparator();
    }

    @Override
    public long sizeInMemoryData() {
        return parent.sizeInMemoryData();
    }

    @Override
    public long sizeInMemoryFull() {
        return parent.sizeInMemoryFull();
    }

    @Override
    public long sizeOnDisk() {
        return parent.sizeOnDisk();
    }

    /**
     * This is the only method answered by the wrapper itself rather than the parent, so code
     * holding the wrapper as a plain Column can recover the view's rows.
     */
    @Override
    public Selection getSelection() {
        return selection;
    }

    /**
     * The stored selection is not passed here, unlike most Selection-aware queries.
     */
    @Override
    public IntIterator indexIterator() {
        return parent.indexIterator();
    }

    /**
     * Both the count and the stored selection go to the parent, so which rows count as first
     * depends on that selection; last below works the same way.
     */
    @Override
    public Column first(int numRows) {
        return parent.first(numRows, selection);
    }

    @Override
    public Column first(int numRows, Selection selection) {
        return parent.first(numRows, selection);
    }

    @Override
    public Column last(int numRows) {
        return parent.last(numRows, selection);
    }

    @Override
    public Column last(int numRows, Selection selection) {
        return parent.last(numRows, selection);
    }

    @Override
    public String first() {
        return parent.first(selection);
    }

    @Override
    public String first(Selection selection) {
        return parent.first(selection);
    }

    @Override
    public String last() {
        return parent.last(selection);
    }

    @Override
    public String last(Selection selection) {
        return parent.last(selection);
    }

    @Override
    public Selection isMissing(Selection selection) {
        return parent.isMissing(selection);
    }

    @Override
    public Selection isMissing() {
        return parent.isMissing(selection);
    }

    @Override
    public Selection isNotMissing(Selection selection) {
        return parent.isNotMissing(selection);
    }

    @Override
    public Selection isNotMissing() {
        return parent.isNotMissing(selection);
    }

    @Override
    public int countMissing(Selection selection) {
        return parent.countMissing(selection);
    }

    @Override
    public int countMissing() {
        return parent.countMissing(selection);
    }

    @Override
    public int countUnique(Selection selection) {
        return parent.countUnique(selection);
    }

    @Override
    public int countUnique() {
        return parent.countUnique(selection);
    }

    /**
     * subset and select take their rows only from the argument and never intersect it with the
     * stored selection, so the result may include rows outside this view.
     */
    @Override
    public Column subset(Selection rows) {
        return parent.subset(rows);
    }

    @Override
    public Column unique() {
        return parent.unique(selection);
    }

    @Override
    public Column unique(Selection selection) {
        return parent.unique(selection);
    }

    @Override
    public Column difference() {
        return parent.difference(selection);
    }

    @Override
    public Column difference(Selection rowSelection) {
        return parent.difference(rowSelection);
    }

    @Override
    public Column select(Selection rowSelection) {
        return parent.select(rowSelection);
    }

    @Override
    public Column selectNoMissing(Selection selection) {
        return parent.selectNoMissing(selection);
    }

    @Override
    public Column selectNoMissing() {
        return parent.selectNoMissing(selection);
    }

    /**
     * Array conversion passes the stored selection, while the row-indexed getDouble above does
     * not.
     */
    @Override
    public double[] toDoubleArray() {
        return parent.toDoubleArray(selection);
    }

    @Override
    public double[] toDoubleArray(Selection selection) {
        return parent.toDoubleArray(selection);
    }

    /**
     * moveMap and withTrim go to the parent unchanged, and this call does not remap the stored
     * selection.
     */
    @Override
    public void defrag(int[] moveMap, final boolean withTrim) {
        parent.defrag(moveMap, withTrim);
    }

    @Override
    public String print() {
        return parent.print();
    }

    @Override
    public String title() {
        return parent.title();
    }

    @Override
    public SnapshotTable summary() {
        return parent.summary();
    }

    /**
     * The new wrap is built from the parent with the given selection, not from this wrapper, so
     * the stored selection is dropped rather than combined with the new one.
     */
    @Override
    public Column wrap(Selection selection) {
        return parent.wrap(selection);
    }

    /**
     * The Selection-less conversions pass the stored selection to the parent's conversion.
     */
    @Override
    public ShortColumn asShortColumn() {
        return parent.asShortColumn(selection);
    }

    @Override
    public ShortColumn asShortColumn(Selection selection) {
        return parent.asShortColumn(selection);
    }

    @Override
    public IntColumn asIntColumn() {
        return parent.asIntColumn(selection);
    }

    @Override
    public IntColumn asIntColumn(Selection selection) {
        return parent.asIntColumn(selection);
    }

    @Override
    public LongColumn asLongColumn() {
        return parent.asLongColumn(selection);
    }

    @Override
    public LongColumn asLongColumn(Selection selection) {
        return parent.asLongColumn(selection);
    }

    @Override
    public FloatColumn asFloatColumn() {
        return parent.asFloatColumn(selection);
    }

    @Override
    public FloatColumn asFloatColumn(Selection selection) {
        return parent.asFloatColumn(selection);
    }

    @Override
    public DoubleColumn asDoubleColumn() {
        return parent.asDoubleColumn(selection);
    }

    @Override
    public DoubleColumn asDoubleColumn(Selection selection) {
        return parent.asDoubleColumn(selection);
    }

    @Override
    public StringColumn asStringColumn() {
        return parent.asStringColumn(selection);
    }

    @Override
    public StringColumn asStringColumn(Selection selection) {
        return parent.asStringColumn(selection);
    }

    @Override
    public BooleanColumn asBooleanColumn() {
        return parent.asBooleanColumn(selection);
    }

    @Override
    public BooleanColumn asBooleanColumn(Selection selection) {
        return parent.asBooleanColumn(selection);
    }

    /**
     * Scale and precision come from the parent whatever its type, and the stored selection does
     * not affect them.
     */
    @Override
    public int getScale() {
        return parent.getScale();
    }

    @Override
    public int getPrecision() {
        return parent.getPrecision();
    }
}
