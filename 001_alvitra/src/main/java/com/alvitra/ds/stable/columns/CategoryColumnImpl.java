/*
 * Stores a column of strings as dictionary codes. Each row holds an int key in `values`, and
 * `lookupTable` maps keys to the distinct strings while tracking how many rows use each one.
 * Appends and sets look the string up first: a known string reuses its key and bumps its usage,
 * and a new one takes the next key from `id` and is registered. Overwrites and removals decrement
 * the old key's usage. Reads translate a row's key back through the dictionary, while filters
 * resolve the wanted strings to keys once and then compare ints row by row. The `id` counter must
 * stay in step with the dictionary's keys, which is why clear resets both and initId recomputes
 * `id`.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.StringPredicate;
import com.alvitra.ds.stable.lists.IntArrayList;
import com.alvitra.ds.stable.lists.IntIterator;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.stable.utils.BitmapBackedSelection;
import com.alvitra.ds.stable.utils.DictionaryMap;
import com.alvitra.ds.stable.utils.Selection;
import com.alvitra.ds.stable.utils.TypeUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A column that contains String data
 */
public class CategoryColumnImpl extends AbstractStringColumn implements CategoryColumn {

    /**
     * The missing marker comes from the CATEGORY column type; set stores it in place of a null so
     * that the row still gets a real dictionary key.
     */
    public static final String MISSING_VALUE = (String) ColumnType.CATEGORY.getMissingValue();

    /**
     * Each row is stored as one 4-byte int key, whatever the length of its string; byteSize and
     * the memory estimates use this figure.
     */
    private static final int BYTE_SIZE = 4;

    private static int DEFAULT_ARRAY_SIZE = 128;
    /**
     * Next dictionary key to hand out. Keys are assigned in order of first appearance: appending
     * "a", "b", "a" to an empty column gives codes 0, 1, 0 and leaves id at 2.
     */
    private int id = 0;

    /**
     * One dictionary key per row, in row order; a row cleared by removeRow holds -1, which get
     * reports as null.
     */
    private IntArrayList values;
    private DictionaryMap lookupTable = new DictionaryMap();

    public CategoryColumnImpl(String name) {
        super(name);
        values = new IntArrayList(DEFAULT_ARRAY_SIZE);
    }

    public CategoryColumnImpl(String name, String[] categories) {
        this(name, Arrays.asList(categories));
    }

    /**
     * Appending each string builds the dictionary as it goes; the key list is presized to the
     * collection's count.
     */
    public CategoryColumnImpl(String name, Collection<String> categories) {
        super(name);
        this.values = new IntArrayList(categories.size());
        for (String string : categories) {
            append(string);
        }
    }

    /**
     * The dictionary starts empty and id starts at 0 here, so if the dictionary is filled
     * directly, initId has to run before new strings are appended, or appendValue would hand out
     * key 0 again.
     */
    public CategoryColumnImpl(ColumnMetadata metadata) {
        super(metadata);
        values = new IntArrayList(metadata.getSize());
    }

    // Sets the next id to one past the highest key in the dictionary
    public void initId() {
        // Example: keys {0, 3, 7} give id 8. An empty dictionary gives orElse(0) + 1 = 1, so key 0
        // is then never used.
        this.id = dictionaryMap().keyToValueMap().keySet().stream().max(Integer::compare).orElse(0) + 1;
    }

    // Creates a column with capacity preallocated for the given number of rows
    public CategoryColumnImpl(String name, int size) {
        super(name);
        values = new IntArrayList(size);
    }

    @Override
    public int dataSize() {
        return values.size();
    }

    @Override
    public int capacity() {
        // Guards against a null key list, in which case the capacity is reported as 0.
        return values != null ? values.capacity() : 0;
    }

    @Override
    public int byteSize() {
        return BYTE_SIZE;
    }

    @Override
    public ColumnType type() {
        return ColumnType.CATEGORY;
    }

    @Override
    public long sizeInMemoryData() {
        // Row keys count 4 bytes each, and the dictionary's own estimate is added on top; for
        // example, 10 rows give 40 bytes plus the dictionary.
        return (size() * BYTE_SIZE) + lookupTable.sizeInMemoryData();
    }

    @Override
    public long sizeInMemoryFull() {
        // Same formula as sizeInMemoryData but based on allocated capacity, so space that is
        // reserved but unused is included.
        return (capacity() * BYTE_SIZE) + lookupTable.sizeInMemoryFull();
    }

    @Override
    public long sizeInMemory(Selection selection) {
        // Adds 4 bytes for each selected row in the range 0..size-1, plus the size of that row's
        // string, so a string shared by several selected rows is counted once per row. Indexes
        // outside the range are skipped.
        long result = 0;
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            int index = iterator.nextInt();
            if (index >= 0 && index < values.size()) {
                result = result + BYTE_SIZE;
                int key = values.getInt(index);
                if (key >= 0) {
                    result = result + TypeUtils.stringSize(lookupTable.get(key));
                }
            }
        }
        return result;
    }

    @Override
    public SnapshotTable summary() {
        return countByCategory();
    }

    /**
     * Returns a table showing the number of instances of each category value in the column
     */
    public SnapshotTable countByCategory() {
        SnapshotTable t = SnapshotTable.create("Column: " + name());
        CategoryColumn categories = CategoryColumn.create("Category");
        IntColumn counts = IntColumn.create("Count");

        // Tallies codes rather than strings, so each row costs one int-keyed hash lookup, and each
        // code is decoded once afterwards. For example, rows a, b, a give {0:2, 1:1}. The output
        // rows follow HashMap iteration order, not row order.
        Map<Integer, Integer> valueToCount = new HashMap<>();

        for (int next : values) {
            if (valueToCount.containsKey(next)) {
                valueToCount.put(next, valueToCount.get(next) + 1);
            } else {
                valueToCount.put(next, 1);
            }
        }
        for (Map.Entry<Integer, Integer> entry : valueToCount.entrySet()) {
            categories.append(lookupTable.get(entry.getKey().intValue()));
            counts.append(entry.getValue().intValue());
        }
        t.addColumn(categories);
        t.addColumn(counts);
        return t;
    }

    public DictionaryMap dictionaryMap() {
        return lookupTable;
    }

    @Override
    public void clear() {
        values.clear();
        // The dictionary and id are reset together so that the next append starts again at key 0
        // with no stale entries.
        lookupTable.clear();
        id = 0;
        onDataCleared();
    }

    @Override
    public void removeLast() {
        // On an empty column this returns without change or notification.
        if (dataSize() == 0) {
            return;
        }
        int removedId = values.removeByIndex(dataSize() - 1);
        // A row holding -1 has no dictionary usage, so the method returns without decrementing or
        // notifying.
        if (removedId == -1) {
            return;
        }
        lookupTable.decrementUsages(removedId);
        onDataRemoved(dataSize());
    }

    @Override
    protected void moveInternal(int from, int to) {
        // Only the key moves; usage counts stay correct because the same string simply occupies a
        // different row.
        values.set(to, values.getInt(from));
    }

    @Override
    protected void setSize(int size) {
        // Remove the entries beyond the new size
        int toRemove = values.size() - size;
        while (toRemove > 0) {
            values.removeByIndex(values.size() -1);
            toRemove--;
        }
    }

    // TODO check if we need to compact values to remove unused values after use
    @Override
    public void set(int rowIndex, String stringValue) {
        // A null is replaced by the missing marker, so every set row maps to a dictionary entry.
        if (stringValue == null) {
            stringValue = MISSING_VALUE;
        }

        // check if the existing value in this row has a unique reference
        // (i.e., no other occurrences of the same value)
        // if so we need to remove it or the dictionaryMap will keep an unnecessary entry
        int oldValueId = values.getInt(rowIndex);
        lookupTable.decrementUsages(oldValueId);
        // The lookup returns -1 for an unknown string, which then receives the next key from id.
        int valueId = lookupTable.get(stringValue);
        if (valueId == -1) {
            valueId = id++;
            lookupTable.put(valueId, stringValue);
        } else {
            lookupTable.incrementUsages(valueId);
        }
        // The key is stored first, then listeners are told which row changed.
        values.set(rowIndex, valueId);
        onDataChanged(rowIndex);
    }

    @Override
    protected void appendValue(String value) {
        // Works like set without an old value to release: a negative lookup result means the
        // string is new and takes key id, which is then incremented.
        int key = lookupTable.get(value);
        if (key < 0) {
            key = id++;
            lookupTable.put(key, value);
        } else {
            lookupTable.incrementUsages(key);
        }
        values.add(key);
        // Listeners receive the index of the new last row, size - 1.
        onDataAppended(values.size() - 1);
    }

    /**
     * Initialize the dictionaryMap from the given values and lookup table
     *
     * @param values a collection of integers representing the values in a Categorical column
     * @param lookup a map that maps those values to strings
     */
    public void initializeWith(IntArrayList values, DictionaryMap lookup) {
        // Each code is decoded through the given lookup and appended as a string, so this column
        // assigns its own keys. For example, values [5, 5, 2] with 5→"x" and 2→"y" become keys 0,
        // 0, 1 in a fresh column.
        for (int i : values) {
            append(lookup.get(i));
        }
    }

    @Override
    public void append(Column column) {
        // Only CATEGORY columns are accepted. Values are copied as strings through get, so the
        // other column's keys are re-encoded here rather than reused.
        if (column.type() != this.type()) {
            throw new IllegalArgumentException();
        }
        CategoryColumn categoryColumn = (CategoryColumn) column;
        for (int i = 0; i < categoryColumn.size(); i++) {
            append(categoryColumn.get(i));
        }
    }

    /**
     * Remove the value at rowIndex
     */
    @Override
    public void removeRow(int index) {
        // The key is released and the row is marked -1 without shrinking `values`, so later rows
        // keep their indexes and dataSize is unchanged.
        int key = values.getInt(index);
        lookupTable.decrementUsages(key);
        values.set(index, -1);
    }

    @Override
    public void trimToSize() {
        values.trimToSize();
        lookupTable.trimToSize();
    }

    @Override
    public void sortAscending() {
        throw new UnsupportedOperationException("Method 'sortAscending' not yet implemented");
    }

    @Override
    public void sortDescending() {
        throw new UnsupportedOperationException("Method 'sortDescending' not yet implemented");
    }

    @Override
    public Set<String> asSet(Selection selection) {
        // When the selection is as large as the column, the set comes straight from the
        // dictionary's categories instead of a row scan. The choice depends only on the size, not
        // on which rows are selected.
        if (selection.size() == dataSize()) {
            return new HashSet<>(lookupTable.categories());
        }
        return super.asSet(selection);
    }

    public IntArrayList values() {
        return values;
    }

    @Override
    public byte[] asBytes(int rowNumber) {
        // Encodes the row's 4-byte key in ByteBuffer's default big-endian order rather than the
        // string's bytes, so equal strings in this column give equal byte arrays.
        return ByteBuffer.allocate(4).putInt(values.getInt(rowNumber)).array();
    }

    @Override
    public String get(final int rowIndex) {
        // A -1 marks a row cleared by removeRow; it is returned as null without consulting the
        // dictionary.
        final int k = values.getInt(rowIndex);
        if (k == -1) {
            return null;
        }
        return lookupTable.get(k);
    }

    public boolean contains(String aString) {
        // The string is resolved to its key once, then the int keys are scanned linearly for a
        // match.
        return values.indexOf(dictionaryMap().get(aString)) >= 0;
    }

    /**
     * Returns a list of the codes at the row indexes in the given list.
     */
    public IntArrayList getValues(IntArrayList indexes) {
        // Returns raw dictionary keys, not strings, in the order of the given indexes.
        IntArrayList newList = new IntArrayList(indexes.size());
        for (int i : indexes) {

            newList.add(values.getInt(i));
        }
        return newList;
    }

    /**
     * Returns a list of columns, one for each category in this column, and with a row for each row in this
     * column, set to true if that category was present in the original column or false if was not
     */
    public List<BooleanColumn> getDummies() {
        List<BooleanColumn> results = new ArrayList<>();

        // Creates one BooleanColumn per dictionary entry, named by its string, in the dictionary's
        // iteration order.
        for (Map.Entry<Integer, String> entry : lookupTable.keyToValueMap().entrySet()) {
            BooleanColumn column = BooleanColumn.create(entry.getValue());
            results.add(column);
        }

        // Now for each one, go through each row and mark the value true when the value matches
        for (int next : values) {
            String category = lookupTable.get(next);
            for (BooleanColumn column : results) {
                if (category.equals(column.name())) {
                    column.append(true);
                } else {
                    column.append(false);
                }
            }
        }
        return results;
    }

    @Override
    public boolean isEmpty(Selection selection) {
        return values.isEmpty();
    }

    @Override
    public String getMissingValue() {
        return MISSING_VALUE;
    }

    @Override
    public CategoryColumn emptyCopy() {
        // The copy keeps only the name and comment; it has no rows and an empty dictionary.
        CategoryColumn copy = CategoryColumn.create(name());
        copy.setComment(comment());
        return copy;
    }

    @Override
    public CategoryColumn emptyCopy(int rowSize) {
        CategoryColumn copy = CategoryColumn.create(name(), rowSize);
        copy.setComment(comment());
        return copy;
    }

    @Override
    public CategoryColumn copy() {
        // Copies the dictionary and the raw keys directly, so the copy holds the same codes as
        // this column without re-encoding each string.
        CategoryColumn column = CategoryColumn.create(name(), size());
        ((CategoryColumnImpl)column).lookupTable = new DictionaryMap(this.lookupTable);
        ((CategoryColumnImpl)column).values.addAll(values);
        column.setComment(comment());
        return column;
    }

    @Override
    public CategoryColumn trimToSelection(Selection selection) {
        // Appends the selected rows' strings in selection order, so the new column builds its own
        // dictionary and keys.
        CategoryColumn column = emptyCopy(selection.size());
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            column.append(get(iterator.nextInt()));
        }
        return column;
    }

    @Override
    public CategoryColumn upperCase() {
        // The string transforms are done by the superclass; this override and the ones below only
        // narrow the return type with a cast.
        return (CategoryColumn) super.upperCase();
    }

    @Override
    public CategoryColumn lowerCase() {
        return (CategoryColumn) super.lowerCase();
    }

    @Override
    public CategoryColumn trim() {
        return (CategoryColumn) super.trim();
    }

    @Override
    public CategoryColumn replaceAll(String regex, String replacement) {
        return (CategoryColumn) super.replaceAll(regex, replacement);
    }

    @Override
    public CategoryColumn replaceFirst(String regex, String replacement) {
        return (CategoryColumn) super.replaceFirst(regex, replacement);
    }

    @Override
    public CategoryColumn substring(int start, int end) {
        return (CategoryColumn) super.substring(start, end);
    }

    @Override
    public CategoryColumn substring(int start) {
        return (CategoryColumn) super.substring(start);
    }

    @Override
    public CategoryColumn format(String formatString) {
        return (CategoryColumn) super.format(formatString);
    }

    @Override
    public CategoryColumn padEnd(int minLength, char padChar) {
        return (CategoryColumn) super.padEnd(minLength, padChar);
    }

    @Override
    public CategoryColumn padStart(int minLength, char padChar) {
        return (CategoryColumn) super.padStart(minLength, padChar);
    }

    @Override
    public CategoryColumn commonPrefix(Column other) {
        return (CategoryColumn) super.commonPrefix(other);
    }

    @Override
    public CategoryColumn commonSuffix(Column other) {
        return (CategoryColumn) super.commonSuffix(other);
    }

    @Override
    public CategoryColumn join(String separator, Column... column) {
        return (CategoryColumn) super.join(separator, column);
    }

    @Override
    public CategoryColumn concat(String append) {
        return (CategoryColumn) super.concat(append);
    }

    @Override
    public CategoryColumn tokenizeAndSort(String separator) {
        return (CategoryColumn) super.tokenizeAndSort(separator);
    }

    @Override
    public CategoryColumn tokens(String separator) {
        return (CategoryColumn) super.tokens(separator);
    }

    @Override
    public CategoryColumn uniqueTokens(String separator) {
        return (CategoryColumn) super.uniqueTokens(separator);
    }

    @Override
    public CategoryColumn unique() {
        return (CategoryColumn) super.unique();
    }

    @Override
    public CategoryColumn tokenizeAndSort() {
        return (CategoryColumn) super.tokenizeAndSort();
    }

    @Override
    public CategoryColumn tokenizeAndRemoveDuplicates(String separator) {
        return (CategoryColumn) super.tokenizeAndRemoveDuplicates(separator);
    }

    /**
     * Converts this column to a new column containing the unique values present in this table, in no particular
     * order
     */
    @Override
    public CategoryColumn unique(Selection selection) {
        // For a full-size selection, the unique values are read from the dictionary's categories
        // instead of scanning rows. Otherwise, a HashSet collects the decoded strings of the
        // selected rows.
        if (selection.size() == dataSize()) {
            List<String> strings = new ArrayList<>(lookupTable.categories());

            return CategoryColumn.create(name() + " Unique values", strings);
        }
        IntIterator iterator = selection.iterator();
        Set<String> set = new HashSet<>();
        while (iterator.hasNext()) {
            set.add(get(iterator.nextInt()));
        }
        return CategoryColumn.create(name() + " Unique values", new ArrayList<>(set));
    }

    @Override
    public CategoryColumn selectIf(StringPredicate predicate) {
        CategoryColumn column = emptyCopy();

        // Scans every row through indexIterator, ignoring any selection, and appends matching
        // strings in row order.
        IntIterator iterator = indexIterator();
        while (iterator.hasNext()) {
            String next = get(iterator.nextInt());
            if (predicate.test(next)) {
                column.append(next);
            }
        }
        return column;
    }

    /**
     * Returns the count of unique elements in a column
     */
    @Override
    public int countUnique(Selection rows) {
        // For a full-size selection, the count is the dictionary's entry count. Otherwise, the
        // selected rows' decoded strings are counted through a set.
        if (rows.size() == dataSize()) {
            return lookupTable.size();
        }
        IntIterator iterator = rows.iterator();
        Set<String> set = new HashSet<>();
        while (iterator.hasNext()) {
            set.add(get(iterator.nextInt()));
        }
        return set.size();
    }

    /**
     * Returns the number of missing values in this column, among the selected rows
     */
    @Override
    public int countMissing(Selection rows) {
        int count = 0;
        IntIterator iterator = rows.iterator();
        while (iterator.hasNext()) {
            if (isMissing(iterator.nextInt())) {
                count++;
            }
        }
        return count;
    }

    @Override
    public Selection isEqualTo(String string, Selection selection) {
        Selection results = new BitmapBackedSelection();
        // The string is resolved to a key once. An unknown string cannot match any row, so an
        // empty selection is returned without a scan.
        int key = lookupTable.get(string);
        if (key >= 0) {
            IntIterator iterator = selection.iterator();
            while (iterator.hasNext()) {
                int i = iterator.nextInt();
                if (values.getInt(i) == key) {
                    results.add(i);
                }
            }
        }
        return results;
    }

    /**
     * Returns a bitmap containing rows where the value is present in the given set of strings
     */
    @Override
    public Selection isIn(Selection selection, String... strings) {
        Selection results = new BitmapBackedSelection();
        // Makes one pass over the selection for each string found in the dictionary. Results go
        // into a bitmap, so a string listed twice adds no further rows.
        for (String string : strings) {
            int key = lookupTable.get(string);
            if (key >= 0) {
                IntIterator iterator = selection.iterator();
                while (iterator.hasNext()) {
                    int i = iterator.nextInt();
                    int next = values.getInt(i);
                    if (key == next) {
                        results.add(i);
                    }
                    i++;
                }
            }
        }
        return results;
    }

    @Override
    public Selection isNotIn(Selection selection, String... strings) {
        Selection results = new BitmapBackedSelection();
        // collect the keys of all given strings, then keep rows matching none of them
        Set<Integer> keys = new HashSet<>();
        // Strings absent from the dictionary cannot match any row and are dropped. For example, an
        // isNotIn call given only an unknown string keeps every selected row.
        for (String string : strings) {
            int key = lookupTable.get(string);
            if (key >= 0) {
                keys.add(key);
            }
        }
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            int i = iterator.nextInt();
            int next = values.getInt(i);
            if (!keys.contains(next)) {
                results.add(i);
            }
        }
        return results;
    }

    @Override
    public Selection isIn(Collection<String> strings, Selection selection) {
        return isIn(strings.toArray(new String[strings.size()]));
    }

    @Override
    public Selection isNotIn(Collection<String> strings, Selection selection) {
        return isNotIn(strings.toArray(new String[strings.size()]));
    }

    @Override
    public Selection select(StringPredicate predicate, Selection selection) {
        Selection results = new BitmapBackedSelection();
        // calculate the values that match the predicate and then compare ints to get results

        Set<Integer> sorted = new HashSet<>();
        // The predicate runs once per distinct string rather than once per row. For example,
        // 1,000,000 rows with 3 categories need just 3 predicate calls, after which rows are
        // matched by int key.
        for (Map.Entry<String, Integer> entry : lookupTable.valueToKeyMap().entrySet()) {
            String key = entry.getKey();
            if (predicate.test(key)) {
                sorted.add(entry.getValue());
            }
        }
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            int i = iterator.nextInt();
            int next = values.getInt(i);
            if (sorted.contains(next)) {
                results.add(i);
            }
        }
        return results;
    }

    /**
     * Creates an IntColumn with numeric codes for the values in the original column.
     */
    @Override
    public IntColumn toIntColumn() {
        // The codes are the dictionary keys, so they follow first-appearance order; rows cleared
        // by removeRow give -1.
        IntColumn intColumn = IntColumn.create(name() + ": codes", size());
        IntArrayList values = values();
        for (int i = 0; i < size(); i++) {
            intColumn.append(values.getInt(i));
        }
        return intColumn;
    }

    @Override
    public String toString() {
        return "Category column: " + name();
    }

    /* prints all the values in the column */
    @Override
    public String print() {
        StringBuilder builder = new StringBuilder();
        // Writes the title, then one value per line; a row cleared by removeRow prints as "null"
        // through StringBuilder.append.
        builder.append(title());
        for (int rowIndex = 0; rowIndex < values.size(); rowIndex++) {
            builder.append(get(rowIndex));
            builder.append('\n');
        }
        return builder.toString();
    }

    /**
     * Returns a CategoryColumn wrapping this column, restricted to the rows of the given Selection object
     */
    @Override
    public CategoryColumn wrap(Selection selection) {
        // Returns a view over this column restricted to the given rows, rather than a copy.
        return new CategoryColumnWrapper(this, selection);
    }
}
