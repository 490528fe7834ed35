/*
 * Presents a TimeColumnImpl through a Selection by forwarding every call to that parent column.
 * The constructor hands both parent and selection to ColumnWrapper and also keeps the parent under
 * its concrete type, so the typed calls below reach TimeColumnImpl directly. Overloads that take a
 * Selection pass the caller's selection through unchanged, while the overloads without one supply
 * the wrapper's own selection field. Row and index arguments are never translated through the
 * selection, and writes, sorts and clears act on the parent's storage, so every other view of that
 * parent sees them.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.LongBiPredicate;
import com.alvitra.ds.stable.filtering.LongPredicate;
import com.alvitra.ds.stable.lists.LongArrayList;
import com.alvitra.ds.stable.utils.Selection;

import java.sql.Time;
import java.time.LocalTime;
import java.util.Iterator;
import java.util.List;

public class TimeColumnWrapper extends ColumnWrapper implements TimeColumn {

    /**
     * Same object as the column given to the superclass, held as TimeColumnImpl so the
     * time-specific methods need no cast.
     */
    private final TimeColumnImpl parent;

    public TimeColumnWrapper(TimeColumnImpl parent, Selection selection) {
        super(parent, selection);
        this.parent = parent;
    }

    public void onDataFullyUpdated() {
        parent.onDataFullyUpdated();
    }

    public void onDataAppended(int dataIndex) {
        parent.onDataAppended(dataIndex);
    }

    public void setSize(int size) {
        parent.setSize(size);
    }

    /**
     * The parent does the conversion; the wrapper's selection has no part in it.
     */
    public long convert(Object objectValue) {
        return parent.convert(objectValue);
    }

    /**
     * The static helpers delegate to TimeColumnImpl's statics, so the packed long format is the
     * parent class's, and the results are the same with or without a wrapper instance.
     */
    public static String toTimeString(long t) {
        return TimeColumnImpl.toTimeString(t);
    }
    
    public void onDataCleared() {
        parent.onDataCleared();
    }

    /**
     * from and to are handed to the parent as they are, so they are positions in the parent's
     * storage, not in the selection.
     */
    public void moveInternal(int from, int to) {
        parent.moveInternal(from, to);
    }

    public void onDataChanged(int dataIndex) {
        parent.onDataChanged(dataIndex);
    }

    public static long localTimeToLong(LocalTime f) {
        return TimeColumnImpl.localTimeToLong(f);
    }

    public void setSizeOnDisk(long sizeOnDisk) {
        parent.setSizeOnDisk(sizeOnDisk);
    }

    public void onDataRemoved(int dataIndex) {
        parent.onDataRemoved(dataIndex);
    }

    public static LocalTime longToLocalTime(long packedTime) {
        return TimeColumnImpl.longToLocalTime(packedTime);
    }

    public long convert(String value) {
        return parent.convert(value);
    }

    /**
     * index is not mapped through the selection: set(3, v) writes row 3 of the parent even if the
     * selection does not contain row 3.
     */
    @Override
    public void set(int index, long value) {
        parent.set(index, value);
    }

    @Override
    public void set(int index, LocalTime value) {
        parent.set(index, value);
    }

    @Override
    public void set(int index, Time t) {
        parent.set(index, t);
    }

    /**
     * The mutators from here to append(Column) change the whole parent column; a shorter or
     * reordered parent changes what this wrapper's row numbers refer to.
     */
    @Override
    public void removeLast() {
        parent.removeLast();
    }

    @Override
    public void append(LocalTime f) {
        parent.append(f);
    }

    @Override
    public void append(long f) {
        parent.append(f);
    }

    @Override
    public void append(Time t) {
        parent.append(t);
    }

    @Override
    public void assignWithValue(LocalTime f) {
        parent.assignWithValue(f);
    }

    @Override
    public void assignWithValue(Time t) {
        parent.assignWithValue(t);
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
    public void assignWithValue(long value) {
        parent.assignWithValue(value);
    }

    @Override
    public void fillWithValue(LocalTime f, int size) {
        parent.fillWithValue(f, size);
    }

    @Override
    public void fillWithValue(Time t, int size) {
        parent.fillWithValue(t, size);
    }

    @Override
    public void fillWithValue(long value, int size) {
        parent.fillWithValue(value, size);
    }

    /**
     * Clears the parent itself, not just the selected rows.
     */
    @Override
    public void clear() {
        parent.clear();
    }

    /**
     * Sorts the parent's data in place, which reorders rows for every view over it.
     */
    @Override
    public void sortAscending() {
        parent.sortAscending();
    }

    @Override
    public void sortDescending() {
        parent.sortDescending();
    }
    
    /**
     * The rows to write come from rowSelection, not from this wrapper's selection.
     */
    @Override
    public void set(LocalTime newValue, Selection rowSelection) {
        parent.set(newValue, rowSelection);
    }

    @Override
    public void appendObject(Object object) {
        parent.appendObject(object);
    }

    @Override
    public void trimToSize() {
        parent.trimToSize();
    }

    @Override
    public void setObject(int index, Object object) {
        parent.setObject(index, object);
    }

    @Override
    public void append(Column column) {
        parent.append(column);
    }

    /**
     * Returns the parent's whole list, so its contents are not limited to the selected rows.
     */
    @Override
    public LongArrayList data() {
        return parent.data();
    }

    /**
     * row goes to the parent as it is: getString(2) returns parent row 2, not the second selected
     * row.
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

    @Override
    public boolean isMissing(int row) {
        return parent.isMissing(row);
    }

    /**
     * Only the selection argument is used here; the wrapper's own selection plays no part. The
     * no-argument forms further down pass the wrapper's selection instead.
     */
    @Override
    public long min(Selection selection) {
        return parent.min(selection);
    }

    @Override
    public long max(Selection selection) {
        return parent.max(selection);
    }

    @Override
    public long firstElement(Selection selection) {
        return parent.firstElement(selection);
    }

    @Override
    public Time get(int index) {
        return parent.get(index);
    }

    /**
     * The parent judges emptiness over the given selection.
     */
    @Override
    public boolean isEmpty(Selection selection) {
        return parent.isEmpty(selection);
    }

    @Override
    public boolean contains(LocalTime localTime) {
        return parent.contains(localTime);
    }

    /**
     * byteSize and asBytes report the parent's encoding for a row.
     */
    @Override
    public int byteSize() {
        return parent.byteSize();
    }

    @Override
    public byte[] asBytes(int rowNumber) {
        return parent.asBytes(rowNumber);
    }

    /**
     * The parent builds this list without any selection argument.
     */
    @Override
    public List<LocalTime> asList() {
        return parent.asList();
    }

    /**
     * The returned column is whatever the parent builds for the given selection.
     */
    @Override
    public TimeColumn select(Selection selection) {
        return parent.select(selection);
    }

    @Override
    public TimeColumn selectNoMissing(Selection selection) {
        return parent.selectNoMissing(selection);
    }

    /**
     * The parent makes the copies, so their contents and type come from it.
     */
    @Override
    public TimeColumn emptyCopy() {
        return parent.emptyCopy();
    }

    @Override
    public TimeColumn emptyCopy(int rowSize) {
        return parent.emptyCopy(rowSize);
    }

    @Override
    public TimeColumn copy() {
        return parent.copy();
    }

    /**
     * n and selection go straight to the parent, which picks the top or bottom values.
     */
    @Override
    public LongArrayList top(int n, Selection selection) {
        return parent.top(n, selection);
    }

    @Override
    public LongArrayList bottom(int n, Selection selection) {
        return parent.bottom(n, selection);
    }

    @Override
    public int countMissing(Selection selection) {
        return parent.countMissing(selection);
    }

    @Override
    public Selection isEqualTo(LocalTime value, Selection selection) {
        return parent.isEqualTo(value, selection);
    }

    @Override
    public Selection isEqualTo(TimeColumnImpl f, Selection selection) {
        return parent.isEqualTo(f, selection);
    }

    @Override
    public Selection select(LongPredicate predicate, Selection selection) {
        return parent.select(predicate, selection);
    }

    @Override
    public Selection select(LongBiPredicate predicate, long value, Selection selection) {
        return parent.select(predicate, value, selection);
    }

    /**
     * Prints exactly as the parent does.
     */
    @Override
    public String toString() {
        return parent.toString();
    }

    @Override
    public Iterator<LocalTime> iterator(Selection selection) {
        return parent.iterator(selection);
    }

    /**
     * The given selection goes straight to the parent, so the new view does not depend on this
     * wrapper's selection.
     */
    @Override
    public TimeColumn wrap(Selection selection) {
        return parent.wrap(selection);
    }
    
    /**
     * From here on, each method supplies the wrapper's own selection field, inherited from
     * ColumnWrapper, so min() is the minimum over the selected rows as computed by
     * parent.min(selection).
     */
    @Override
    public long min() {
        return parent.min(selection);
    }

    @Override
    public long max() {
        return parent.max(selection);
    }

    @Override
    public long firstElement() {
        return parent.firstElement(selection);
    }

    @Override
    public LongArrayList top(int n) {
        return parent.top(n, selection);
    }

    @Override
    public LongArrayList bottom(int n) {
        return parent.bottom(n, selection);
    }

    /**
     * Equality is tested only over the rows in this wrapper's selection.
     */
    @Override
    public Selection isEqualTo(LocalTime value) {
        return parent.isEqualTo(value, selection);
    }

    @Override
    public Selection isEqualTo(TimeColumnImpl f) {
        return parent.isEqualTo(f, selection);
    }

    @Override
    public Selection select(LongPredicate predicate) {
        return parent.select(predicate, selection);
    }

    @Override
    public Selection select(LongBiPredicate predicate, long value) {
        return parent.select(predicate, value, selection);
    }

    /**
     * Iterates the parent's values for the rows of this wrapper's selection, in the order the
     * parent's iterator gives them.
     */
    @Override
    public Iterator<LocalTime> iterator() {
        return parent.iterator(selection);
    }

}
