/*
 * Presents a parent BooleanColumn limited to a row Selection by forwarding every call to the
 * parent. Overloads with no Selection argument pass the wrapper's own selection, inherited from
 * ColumnWrapper, so countTrue(), isTrue(), and(...) and similar calls see only the selected rows.
 * Overloads that take a Selection pass that argument and ignore the wrapper's. Mutators, get,
 * getByte and data() reach the parent with no selection applied, so writes land in the parent's
 * storage and indices are the parent's row numbers.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.BooleanPredicate;
import com.alvitra.ds.stable.lists.ByteArrayList;
import com.alvitra.ds.stable.utils.Selection;

public class BooleanColumnWrapper extends ColumnWrapper implements BooleanColumn {

    /**
     * Same object handed to the superclass constructor, kept here with its BooleanColumn type so
     * the boolean-specific calls below can be made on it.
     */
    private final BooleanColumn parent;

    /**
     * Package-private, so only code in this package builds wrappers.
     */
    BooleanColumnWrapper(BooleanColumn parent, Selection selection) {
        super(parent, selection);
        this.parent = parent;
    }

    @Override
    public void append(boolean b) {
        // Appends to the parent's storage; nothing here adds the new row's index to the wrapper's
        // selection.
        parent.append(b);
    }

    @Override
    public void append(byte b) {
        parent.append(b);
    }

    @Override
    public void set(int i, boolean b) {
        // i is the parent's row index, not a position within the selection, and the write changes
        // the parent column.
        parent.set(i, b);
    }

    @Override
    public void set(int i, byte b) {
        parent.set(i, b);
    }

    @Override
    public void set(boolean newValue, Selection selection) {
        // Uses the passed selection, not the wrapper's.
        parent.set(newValue, selection);
    }

    @Override
    public void assignWithValue(boolean value) {
        parent.assignWithValue(value);
    }

    @Override
    public void fillWithValue(boolean value, int size) {
        parent.fillWithValue(value, size);
    }

    @Override
    public void fillWithValue(byte value, int size) {
        parent.fillWithValue(value, size);
    }

    @Override
    public Boolean get(int i) {
        // i addresses row i of the parent directly, with no mapping through the selection.
        return parent.get(i);
    }

    @Override
    public byte getByte(int i) {
        return parent.getByte(i);
    }

    @Override
    public int countTrue(Selection selection) {
        return parent.countTrue(selection);
    }

    @Override
    public int countTrue() {
        // The no-argument form counts only rows in the wrapper's selection; if it holds 3 of the
        // parent's 10 rows, only those 3 are examined.
        return parent.countTrue(selection);
    }

    @Override
    public int countFalse(Selection selection) {
        return parent.countFalse(selection);
    }

    @Override
    public int countFalse() {
        return parent.countFalse(selection);
    }

    @Override
    public double proportionTrue(Selection selection) {
        return parent.proportionTrue(selection);
    }

    @Override
    public double proportionTrue() {
        return parent.proportionTrue(selection);
    }

    @Override
    public double proportionFalse(Selection selection) {
        return parent.proportionFalse(selection);
    }

    @Override
    public double proportionFalse() {
        return parent.proportionFalse(selection);
    }

    @Override
    public BooleanColumn and(BooleanColumn column) {
        // The wrapper's selection limits which rows are combined; the result is whatever new
        // column the parent returns.
        return parent.and(column, selection);
    }

    @Override
    public BooleanColumn and(BooleanColumn column, Selection selection) {
        return parent.and(column, selection);
    }

    @Override
    public BooleanColumn or(BooleanColumn column) {
        return parent.or(column, selection);
    }

    @Override
    public BooleanColumn or(BooleanColumn column, Selection selection) {
        return parent.or(column, selection);
    }

    @Override
    public BooleanColumn andNot(BooleanColumn column) {
        return parent.andNot(column, selection);
    }

    @Override
    public BooleanColumn andNot(BooleanColumn column, Selection selection) {
        return parent.andNot(column, selection);
    }

    @Override
    public Selection isFalse(Selection selection) {
        return parent.isFalse(selection);
    }

    @Override
    public Selection isFalse() {
        // The parent builds the result from rows within the wrapper's selection.
        return parent.isFalse(selection);
    }

    @Override
    public Selection isTrue(Selection selection) {
        return parent.isTrue(selection);
    }

    @Override
    public Selection isTrue() {
        return parent.isTrue(selection);
    }

    @Override
    public Selection isEqualTo(BooleanColumn other, Selection selection) {
        return parent.isEqualTo(other, selection);
    }

    @Override
    public Selection isEqualTo(BooleanColumn other) {
        return parent.isEqualTo(other, selection);
    }

    @Override
    public Selection where(BooleanPredicate predicate, Selection selection) {
        return parent.where(predicate, selection);
    }

    @Override
    public Selection where(BooleanPredicate predicate) {
        return parent.where(predicate, selection);
    }

    @Override
    public ByteArrayList data() {
        // Returns the parent's whole backing list, covering every row, not only the selected ones.
        return parent.data();
    }

    @Override
    public IntColumn toIntColumn(Selection selection) {
        return parent.toIntColumn(selection);
    }

    @Override
    public IntColumn toIntColumn() {
        // Conversion is limited to the wrapper's selection, as the parent's toIntColumn(selection)
        // defines it.
        return parent.toIntColumn(selection);
    }
}
