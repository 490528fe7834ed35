/*
 * Presents a parent date-time column through a selection, keeping none of the values itself. The
 * typed write, fill and read calls, data, the copies and the Selection-taking filters all forward
 * straight to the parent and use parent row numbers. The remaining Column behaviour comes from
 * ColumnWrapper, which receives both the parent and the selection.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.LongBiPredicate;
import com.alvitra.ds.stable.filtering.LongPredicate;
import com.alvitra.ds.stable.lists.LongArrayList;
import com.alvitra.ds.stable.utils.Selection;

import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * A view of a parent date-time column limited to a selection. Writes and row reads go straight to
 * the parent and use parent row numbers; the queries without a Selection use the view's selection.
 */
public class DateTimeColumnWrapper extends ColumnWrapper implements DateTimeColumn {

    /**
     * Kept with its DateTimeColumn type so that the date-time calls can forward without a cast.
     */
    private final DateTimeColumn parent;

    DateTimeColumnWrapper(DateTimeColumn parent, Selection selection) {
        super(parent, selection);
        this.parent = parent;
    }

    /**
     * Row numbers belong to the parent, so a row outside this view's selection can still be
     * written.
     */
    @Override
    public void set(int row, long value) {
        parent.set(row, value);
    }

    @Override
    public void set(int row, LocalDateTime value) {
        parent.set(row, value);
    }

    @Override
    public void set(int row, Timestamp value) {
        parent.set(row, value);
    }

    /**
     * The new row is added to the parent's storage.
     */
    @Override
    public void append(long value) {
        parent.append(value);
    }

    @Override
    public void append(LocalDateTime value) {
        parent.append(value);
    }

    @Override
    public void append(Timestamp value) {
        parent.append(value);
    }

    /**
     * The parent decides which rows to write, so the rows written may differ from this view's
     * selection.
     */
    @Override
    public void assignWithValue(long value) {
        parent.assignWithValue(value);
    }

    @Override
    public void assignWithValue(LocalDateTime value) {
        parent.assignWithValue(value);
    }

    @Override
    public void assignWithValue(Timestamp value) {
        parent.assignWithValue(value);
    }

    /**
     * Appends rows to the parent itself.
     */
    @Override
    public void fillWithValue(long value, int size) {
        parent.fillWithValue(value, size);
    }

    @Override
    public void fillWithValue(LocalDateTime value, int size) {
        parent.fillWithValue(value, size);
    }

    @Override
    public void fillWithValue(Timestamp value, int size) {
        parent.fillWithValue(value, size);
    }

    /**
     * Returns the parent's full storage, rows outside the selection included.
     */
    @Override
    public LongArrayList data() {
        return parent.data();
    }

    @Override
    public Timestamp get(int row) {
        return parent.get(row);
    }

    /**
     * Comes from the parent, so the copy has the parent's name and comment.
     */
    @Override
    public DateTimeColumn emptyCopy() {
        return parent.emptyCopy();
    }

    @Override
    public DateTimeColumn emptyCopy(int rowSize) {
        return parent.emptyCopy(rowSize);
    }

    /**
     * The view's selection is not passed to the parent, so the copy is built only from the parent.
     */
    @Override
    public DateTimeColumn copy() {
        return parent.copy();
    }

    /**
     * The caller's selection is passed through as given, so the result uses parent row numbers.
     */
    @Override
    public Selection isEqualTo(LocalDateTime value, Selection selection) {
        return parent.isEqualTo(value, selection);
    }

    @Override
    public Selection select(LongPredicate predicate, Selection selection) {
        return parent.select(predicate, selection);
    }

    @Override
    public Selection select(LongBiPredicate predicate, long value, Selection selection) {
        return parent.select(predicate, value, selection);
    }
}
