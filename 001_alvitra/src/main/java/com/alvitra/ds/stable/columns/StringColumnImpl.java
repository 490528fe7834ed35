/*
 * Stores one String reference per row in an array, with size counting the rows in use and the rest
 * of the array kept as null spare capacity. Reads, writes and removals check the row against size,
 * not capacity. Appends grow the array by half when it is full. Each change to the rows (append,
 * write, removal, clear, sort) is reported through an onData hook of the superclass. Copies share
 * the same String objects rather than duplicating them.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.lists.IntIterator;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.stable.utils.ContinuousSelection;
import com.alvitra.ds.stable.utils.Selection;
import com.alvitra.ds.stable.utils.TypeUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A column that keeps one String per row in an array, without a dictionary. A missing row holds
 * MISSING_VALUE (null).
 */
public class StringColumnImpl extends AbstractStringColumn implements StringColumn {

    public static final String MISSING_VALUE = (String) ColumnType.STRING.getMissingValue();

    /**
     * Starting capacity for the name-only constructor and for emptyCopy() without a size.
     */
    private static final int DEFAULT_ARRAY_SIZE = 128;
    /**
     * Each row holds a reference to its string.
     */
    private static final int BYTE_SIZE = 8;
    /**
     * Used by appendValue: a full array of 128 slots grows to 192.
     */
    private static final float GROW_FACTOR = 1.5f;

    /**
     * Entries from size onward are kept null; only the first size entries are rows.
     */
    private String[] values;
    private int size;

    public StringColumnImpl(String name) {
        this(name, DEFAULT_ARRAY_SIZE);
    }

    public StringColumnImpl(String name, int initialSize) {
        super(name);
        this.values = new String[initialSize];
    }

    public StringColumnImpl(String name, Collection<String> strings) {
        // Presizes the array to the collection's size before appending its strings in iteration
        // order.
        this(name, strings.size());
        for (String string : strings) {
            append(string);
        }
    }

    public StringColumnImpl(ColumnMetadata metadata) {
        super(metadata);
        // Capacity comes from the metadata size, but the column still starts with no rows.
        this.values = new String[metadata.getSize()];
    }

    @Override
    public int dataSize() {
        return size;
    }

    @Override
    public int capacity() {
        // Returns 0 when no array is set.
        return values != null ? values.length : 0;
    }

    @Override
    public int byteSize() {
        return BYTE_SIZE;
    }

    @Override
    public ColumnType type() {
        return ColumnType.STRING;
    }

    /**
     * Counts every stored row, deleted ones included, with its string.
     */
    @Override
    public long sizeInMemoryData() {
        return sizeInMemory(new ContinuousSelection(size));
    }

    @Override
    public long sizeInMemoryFull() {
        // Adds one reference slot per unused entry: with 128 slots and 100 rows that is 28 × 8 =
        // 224 extra bytes.
        return sizeInMemoryData() + (long) (values.length - size) * BYTE_SIZE;
    }

    @Override
    public long sizeInMemory(Selection selection) {
        long result = 0;
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            // Rows of the selection outside 0..size-1 are skipped rather than rejected.
            if (row >= 0 && row < size) {
                // Each row costs its reference plus whatever TypeUtils.stringSize reports for its
                // string.
                result += BYTE_SIZE + TypeUtils.stringSize(values[row]);
            }
        }
        return result;
    }

    @Override
    public String getMissingValue() {
        return MISSING_VALUE;
    }

    @Override
    public String get(int row) {
        checkRow(row);
        return values[row];
    }

    /**
     * Stores the string as given; use setString to store null, empty text and the missing
     * indicators as the missing value.
     */
    @Override
    public void set(int row, String value) {
        checkRow(row);
        values[row] = value;
        onDataChanged(row);
    }

    @Override
    protected void appendValue(String value) {
        if (size == values.length) {
            // The new length is at least size + 1, so a zero-length array grows to 1, then 2, then
            // 3, 4, 6, and 128 becomes 192. The long arithmetic and the cap at Integer.MAX_VALUE -
            // 8 keep the length from overflowing.
            int newLength = (int) Math.min(Integer.MAX_VALUE - 8, Math.max(size + 1L, (long) (size * (double) GROW_FACTOR)));
            values = Arrays.copyOf(values, newLength);
        }
        values[size++] = value;
        // Reports the index of the new row, which is size - 1 after the increment.
        onDataAppended(size - 1);
    }

    /**
     * Clears the value; the row stays, holding the missing value.
     */
    @Override
    public void removeRow(int row) {
        set(row, MISSING_VALUE);
    }

    @Override
    public void removeLast() {
        // An empty column is left as it is, with no notification.
        if (size == 0) {
            return;
        }
        // Nulling the slot drops the array's reference to the string and keeps slots past size
        // null; the hook gets the removed row's index.
        values[--size] = null;
        onDataRemoved(size);
    }

    @Override
    protected void moveInternal(int from, int to) {
        // Copies the reference only; the source slot keeps its string.
        values[to] = values[from];
    }

    @Override
    protected void setSize(int newSize) {
        // Only shrinks: a newSize at or above size changes nothing. Each dropped slot is nulled.
        while (size > newSize) {
            values[--size] = null;
        }
    }

    @Override
    public void clear() {
        // Nulls just the used slots and keeps the capacity for later appends.
        Arrays.fill(values, 0, size, null);
        size = 0;
        onDataCleared();
    }

    @Override
    public void trimToSize() {
        // After trimming, the next append must grow the array again, starting from size + 1.
        if (values.length != size) {
            values = Arrays.copyOf(values, size);
        }
    }

    /**
     * Missing rows come first.
     */
    @Override
    public void sortAscending() {
        // Every row may have moved, so a single full-update hook is raised instead of per-row
        // ones.
        Arrays.sort(values, 0, size, Comparator.nullsFirst(Comparator.naturalOrder()));
        onDataFullyUpdated();
    }

    @Override
    public void sortDescending() {
        // Puts missing rows last, so the result is the exact reverse of sortAscending.
        Arrays.sort(values, 0, size, Comparator.nullsLast(Comparator.<String>reverseOrder()));
        onDataFullyUpdated();
    }

    @Override
    public void append(Column column) {
        // The type check runs before any row is appended, so a mismatch leaves this column
        // unchanged.
        if (column.type() != type()) {
            throw new IllegalArgumentException("Cannot append " + column.type() + " column to " + type() + " column.");
        }
        // Rows are taken from the other column's own selection, in its iteration order, and read
        // as text through getString.
        IntIterator iterator = column.getSelection().iterator();
        while (iterator.hasNext()) {
            appendValue(column.getString(iterator.nextInt()));
        }
    }

    @Override
    public boolean isEmpty(Selection selection) {
        // Does not check whether the selection's rows lie within this column.
        return size == 0 || selection.isEmpty();
    }

    /**
     * The UTF-8 bytes of the string; a missing row gives no bytes.
     */
    @Override
    public byte[] asBytes(int rowNumber) {
        String value = get(rowNumber);
        // get has already checked the row range, so an out-of-range row throws instead of giving
        // empty bytes.
        return value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public StringColumn emptyCopy() {
        return emptyCopy(DEFAULT_ARRAY_SIZE);
    }

    @Override
    public StringColumn emptyCopy(int rowSize) {
        // The copy keeps the name and comment but no rows; rowSize only presizes it.
        StringColumn column = StringColumn.create(name(), rowSize);
        column.setComment(comment());
        return column;
    }

    @Override
    public StringColumn copy() {
        // Presizing to size lets the references be copied in one block, and size is then set
        // directly instead of appending row by row. The String objects are shared.
        StringColumnImpl column = (StringColumnImpl) emptyCopy(size);
        System.arraycopy(values, 0, column.values, 0, size);
        column.size = size;
        return column;
    }

    @Override
    public StringColumn trimToSelection(Selection selection) {
        // Rows come out in the selection's order, renumbered from 0; a selected row outside
        // 0..size-1 makes get throw.
        StringColumnImpl column = (StringColumnImpl) emptyCopy(selection.size());
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            column.appendValue(get(iterator.nextInt()));
        }
        return column;
    }

    @Override
    public int countMissing(Selection selection) {
        int count = 0;
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            // Which rows count as missing is decided by isMissing.
            if (isMissing(iterator.nextInt())) {
                count++;
            }
        }
        return count;
    }

    @Override
    public Selection isEqualTo(String string, Selection selection) {
        // Objects.equals lets a null string match the missing rows.
        return select(value -> Objects.equals(value, string), selection);
    }

    @Override
    public Selection isIn(Selection selection, String... strings) {
        return isIn(Arrays.asList(strings), selection);
    }

    @Override
    public Selection isIn(Collection<String> strings, Selection selection) {
        // The set is built once, so each row costs one hash lookup; duplicates in the input
        // collapse, and a null entry matches missing rows.
        Set<String> set = new HashSet<>(strings);
        return select(value -> set.contains(value), selection);
    }

    @Override
    public Selection isNotIn(Selection selection, String... strings) {
        return isNotIn(Arrays.asList(strings), selection);
    }

    @Override
    public Selection isNotIn(Collection<String> strings, Selection selection) {
        Set<String> set = new HashSet<>(strings);
        // Missing rows are selected unless the input holds null.
        return select(value -> !set.contains(value), selection);
    }

    @Override
    public SnapshotTable summary() {
        // Builds a two-column table of measure names and their values as text, with rows Count,
        // Missing and Unique in that order.
        SnapshotTable table = SnapshotTable.create("Column: " + name());
        CategoryColumn measure = CategoryColumn.create("Measure");
        CategoryColumn value = CategoryColumn.create("Value");
        table.addColumn(measure);
        table.addColumn(value);

        measure.append("Count");
        value.append(String.valueOf(size()));
        measure.append("Missing");
        value.append(String.valueOf(countMissing()));
        measure.append("Unique");
        value.append(String.valueOf(countUnique()));
        return table;
    }

    @Override
    public String print() {
        StringBuilder builder = new StringBuilder();
        builder.append(title());
        for (int row = 0; row < size; row++) {
            // Walks every stored row, ignoring any selection; a missing row prints as the text
            // null.
            builder.append(values[row]);
            builder.append('\n');
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return "String column: " + name();
    }

    @Override
    public StringColumn wrap(Selection selection) {
        return new StringColumnWrapper(this, selection);
    }

    private void checkRow(int row) {
        // Valid rows are 0..size-1; spare capacity past size does not count.
        if (row < 0 || row >= size) {
            throw new IndexOutOfBoundsException("Row " + row + " is out of bounds for size " + size + ".");
        }
    }
}
