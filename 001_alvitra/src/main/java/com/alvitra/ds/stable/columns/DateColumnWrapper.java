/*
 * Presents a DateColumn restricted to a row Selection by forwarding every call to the parent
 * column. Overloads that take no selection pass the wrapper's own selection. Overloads that take
 * one pass the caller's selection through and ignore the wrapper's. Setters, appends, fills, get,
 * asList, copy and data() go straight to the parent with no selection applied, so they read or
 * change all of the parent's rows.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.LongBiPredicate;
import com.alvitra.ds.stable.filtering.LongPredicate;
import com.alvitra.ds.stable.lists.LongArrayList;
import com.alvitra.ds.stable.utils.Selection;

import java.time.LocalDate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DateColumnWrapper extends ColumnWrapper implements DateColumn {

    /**
     * The same object handed to the superclass, kept here typed as DateColumn for the
     * date-specific calls.
     */
    private final DateColumn parent;

    DateColumnWrapper(DateColumn parent, Selection selection) {
        super(parent, selection);
        this.parent = parent;
    }

    @Override
    public void set(int index, long value) {
        // The index is a row of the parent, not a position inside the selection.
        parent.set(index, value);
    }

    @Override
    public void set(int index, LocalDate value) {
        parent.set(index, value);
    }

    @Override
    public void set(int index, Date date) {
        parent.set(index, date);
    }

    @Override
    public void append(LocalDate date) {
        parent.append(date);
    }

    @Override
    public void append(Date date) {
        parent.append(date);
    }

    @Override
    public void append(long value) {
        parent.append(value);
    }

    @Override
    public void assignWithValue(LocalDate value) {
        // Overwrites every row of the parent, not only the selected ones.
        parent.assignWithValue(value);
    }

    @Override
    public void assignWithValue(Date date) {
        parent.assignWithValue(date);
    }

    @Override
    public void assignWithValue(long value) {
        parent.assignWithValue(value);
    }

    @Override
    public void fillWithValue(LocalDate value, int size) {
        parent.fillWithValue(value, size);
    }

    @Override
    public void fillWithValue(Date date, int size) {
        parent.fillWithValue(date, size);
    }

    @Override
    public void fillWithValue(long value, int size) {
        parent.fillWithValue(value, size);
    }

    @Override
    public void set(LocalDate newValue, Selection rowSelection) {
        parent.set(newValue, rowSelection);
    }

    @Override
    public LongArrayList data() {
        // The parent's storage, covering all rows.
        return parent.data();
    }

    @Override
    public long firstElement() {
        // The first row that the wrapper's own selection yields.
        return parent.firstElement(selection);
    }

    @Override
    public long firstElement(Selection selection) {
        return parent.firstElement(selection);
    }

    @Override
    public java.sql.Date get(int index) {
        return parent.get(index);
    }

    @Override
    public List<LocalDate> asList() {
        // All of the parent's rows, not only the selected ones.
        return parent.asList();
    }

    @Override
    public long min() {
        // Only rows in the wrapper's selection contribute.
        return parent.min(selection);
    }

    @Override
    public long min(Selection selection) {
        return parent.min(selection);
    }

    @Override
    public long max() {
        return parent.max(selection);
    }

    @Override
    public long max(Selection selection) {
        return parent.max(selection);
    }

    @Override
    public DateColumn emptyCopy() {
        // An empty copy of the parent, taking the parent's name and comment.
        return parent.emptyCopy();
    }

    @Override
    public DateColumn emptyCopy(int rowSize) {
        return parent.emptyCopy(rowSize);
    }



    @Override
    public Column trimToSelection() {
        // Builds a new column holding only the rows in the wrapper's selection.
        return parent.trimToSelection(selection);
    }

    @Override
    public Column trimToSelection(Selection selection) {
        return parent.trimToSelection(selection);
    }

    @Override
    public DateColumn copy() {
        // The parent's copy, which covers all of its rows rather than just the selection.
        return parent.copy();
    }


    @Override
    public LongArrayList top(int n) {
        // The largest n values among the selected rows; bottom below gives the smallest.
        return parent.top(n, selection);
    }

    @Override
    public LongArrayList top(int n, Selection selection) {
        return parent.top(n, selection);
    }

    @Override
    public LongArrayList bottom(int n) {
        return parent.bottom(n, selection);
    }

    @Override
    public LongArrayList bottom(int n, Selection selection) {
        return parent.bottom(n, selection);
    }

    @Override
    public Selection isEqualTo(LocalDate value) {
        return parent.isEqualTo(value, selection);
    }

    @Override
    public Selection isEqualTo(LocalDate value, Selection selection) {
        return parent.isEqualTo(value, selection);
    }

    @Override
    public Selection isEqualTo(DateColumn other) {
        // Compares parent rows with the other column at the same indices, limited to the wrapper's
        // selection.
        return parent.isEqualTo(other, selection);
    }

    @Override
    public Selection isEqualTo(DateColumn other, Selection selection) {
        return parent.isEqualTo(other, selection);
    }

    @Override
    public Selection select(LongPredicate predicate) {
        // Applies the predicate only to rows in the wrapper's selection.
        return parent.select(predicate, selection);
    }

    @Override
    public Selection select(LongPredicate predicate, Selection selection) {
        return parent.select(predicate, selection);
    }

    @Override
    public Selection select(LongBiPredicate predicate, long value) {
        return parent.select(predicate, value, selection);
    }

    @Override
    public Selection select(LongBiPredicate predicate, long value, Selection selection) {
        return parent.select(predicate, value, selection);
    }

    @Override
    public Iterator<LocalDate> iterator() {
        // Yields only the selected rows, in selection order.
        return parent.iterator(selection);
    }

    @Override
    public Iterator<LocalDate> iterator(Selection selection) {
        return parent.iterator(selection);
    }


    /**
     * These static helpers forward to DateColumn's static conversions so that they can also be
     * called through this class.
     */
    public static long localDateToLong(LocalDate value) {
        return DateColumn.localDateToLong(value);
    }

    public static String toDateString(long value) {
        return DateColumn.toDateString(value);
    }

    public static LocalDate longToLocalDate(long value) {
        return DateColumn.longToLocalDate(value);
    }
}
