/*
 * Sets out the contract for a column of boolean values: static factories that each build a
 * BooleanColumnImpl, per-row access in boolean and byte form, counts, proportions and filters, and
 * element-wise and, or and andNot between two columns. Most queries come in pairs: an abstract
 * form that takes a Selection of rows and a default form that passes getSelection(), so
 * implementations only need to supply the first. Filters return a Selection of row indices, while
 * the combining operations return a new BooleanColumn.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.BooleanPredicate;
import com.alvitra.ds.stable.lists.ByteArrayList;
import com.alvitra.ds.stable.rplmethod.ColumnOperation;
import com.alvitra.ds.stable.rplmethod.IsMethod;
import com.alvitra.ds.stable.rplmethod.RPLMethod;
import com.alvitra.ds.stable.utils.Selection;

public interface BooleanColumn extends Column {

    static BooleanColumn create(ColumnMetadata metadata) {
        return new BooleanColumnImpl(metadata);
    }

    static BooleanColumn create(String name) {
        return new BooleanColumnImpl(name);
    }

    static BooleanColumn create(String name, int initialSize) {
        return new BooleanColumnImpl(name, initialSize);
    }

    static BooleanColumn create(String name, Selection hits, int columnSize) {
        return new BooleanColumnImpl(name, hits, columnSize);
    }

    static BooleanColumn create(String name, boolean[] array) {
        return new BooleanColumnImpl(name, array);
    }

    void append(boolean value);

    void append(byte value);

    void set(int row, boolean value);

    void set(int row, byte value);

    void set(boolean value, Selection selection);

    void assignWithValue(boolean value);

    void fillWithValue(boolean value, int rowCount);

    void fillWithValue(byte value, int rowCount);

    Boolean get(int i);

    byte getByte(int r);

    int countTrue(Selection selection);

    default int countTrue() {
        return countTrue(getSelection());
    }

    int countFalse(Selection selection);

    default int countFalse() {
        return countFalse(getSelection());
    }

    double proportionTrue(Selection selection);

    default double proportionTrue() {
        return proportionTrue(getSelection());
    }

    double proportionFalse(Selection selection);

    default double proportionFalse() {
        return proportionFalse(getSelection());
    }

    Selection isFalse(Selection selection);

    @RPLMethod(description = "Filters false rows.")
    @IsMethod
    default Selection isFalse() {
        return isFalse(getSelection());
    }

    Selection isTrue(Selection selection);

    @RPLMethod(description = "Filters true rows.")
    @IsMethod
    default Selection isTrue() {
        return isTrue(getSelection());
    }

    /**
     * The rows of this column are compared with the rows of the given column over the rows in
     * rowSelection.
     */
    Selection isEqualTo(BooleanColumn column, Selection rowSelection);

    /**
     * Compares over this column's whole selection, as returned by getSelection().
     */
    default Selection isEqualTo(BooleanColumn column) {
        return isEqualTo(column, getSelection());
    }

    Selection where(BooleanPredicate predicate, Selection condition);

    default Selection where(BooleanPredicate predicate) {
        return where(predicate, getSelection());
    }

    @RPLMethod
    @ColumnOperation
    default BooleanColumn and(BooleanColumn column2) {
        return and(column2, getSelection());
    }

    BooleanColumn and(BooleanColumn column2, Selection rows);

    @RPLMethod
    @ColumnOperation
    default BooleanColumn or(BooleanColumn column2) {
        return or(column2, getSelection());
    }

    BooleanColumn or(BooleanColumn column2, Selection rows);

    @RPLMethod
    @ColumnOperation
    default BooleanColumn andNot(BooleanColumn column2) {
        return andNot(column2, getSelection());
    }

    BooleanColumn andNot(BooleanColumn column2, Selection rows);

    ByteArrayList data();

    IntColumn toIntColumn(Selection selection);

    /**
     * Converts over this column's whole selection, as returned by getSelection().
     */
    default IntColumn toIntColumn() {
        return toIntColumn(getSelection());
    }
}
