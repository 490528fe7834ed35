/*
 * Provides the shared behaviour of string columns on top of five storage hooks that subclasses
 * supply: get, set, appendValue, removeRow and sizeInMemory. Values entering through append,
 * appendObject, fillWithValue and the typed setters first pass through convert, which turns blank
 * input and known missing indicators into the column's missing marker. Typed getters and setters
 * translate between that marker and each numeric column's own missing sentinel. Filters walk a
 * Selection's row indices, test each stored string against one of the static predicates, and
 * collect matching rows into a new bitmap selection. All ordering uses one null-first string
 * comparison.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.StringBiPredicate;
import com.alvitra.ds.stable.filtering.StringIntegerBiPredicate;
import com.alvitra.ds.stable.filtering.StringPatternBiPredicate;
import com.alvitra.ds.stable.filtering.StringPredicate;
import com.alvitra.ds.stable.lists.IntComparator;
import com.alvitra.ds.stable.lists.IntIterator;
import com.alvitra.ds.stable.utils.BitmapBackedSelection;
import com.alvitra.ds.stable.utils.Selection;
import com.alvitra.ds.stable.utils.TypeUtils;
import com.alvitra.lib.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class AbstractStringColumn extends AbstractColumn implements CategoryStringColumn {

    /**
     * Orders two rows of this column by their stored strings through the private compare, so a
     * null value sorts before any text; the Integer overload unboxes and delegates, so boxed and
     * primitive callers get the same order.
     */
    private final IntComparator rowComparator = new IntComparator() {
        @Override
        public int compare(final int row1, final int row2) {
            return AbstractStringColumn.this.compare(AbstractStringColumn.this.get(row1), AbstractStringColumn.this.get(row2));
        }

        @Override
        public int compare(final Integer row1, final Integer row2) {
            return compare(row1.intValue(), row2.intValue());
        }
    };

    public AbstractStringColumn(final String name) {
        super(name);
    }

    public AbstractStringColumn(final ColumnMetadata metadata) {
        super(metadata);
    }

    @Override
    public abstract long sizeInMemory(Selection rowSelection);

    @Override
    public abstract void set(int row, String s);

    /**
     * Storage hook that adds one value at the end; append, appendObject and fillWithValue all pass
     * it a value that has already been through convert.
     */
    protected abstract void appendValue(final String stringValue);

    @Override
    public abstract void removeRow(int row);

    @Override
    public void append(final String stringValue) {
        appendValue(convert(stringValue));
    }

    @Override
    public void appendAll(final List<String> stringValues) {
        for (final String stringValue : stringValues) {
            this.append(stringValue);
        }
    }

    @Override
    public void appendObject(final Object object) {
        appendValue(convert(object));
    }

    @Override
    public void append(final Column column, final int row) {
        if (column.isMissing(row)) {
            // A row that the source column reports as missing is written as this column's own
            // marker, so a numeric sentinel never arrives here as its digit text.
            appendMissing();
        } else {
            append(column.getString(row));
        }
    }

    @Override
    public void appendMissing() {
        // Routes through append and so through convert; the marker comes out of convert unchanged
        // whether or not it is itself one of the missing indicators.
        append(getMissingValue());
    }

    @Override
    public void assignWithValue(Object object) {
        // Converts once, then overwrites every existing row; the number of rows does not change.
        String val = convert(object);
        for (int i = 0; i < this.size(); i++) {
            this.set(i, val);
        }
    }

    @Override
    public void fillWithValue(Object object, int rowCount) {
        // Appends rowCount new rows instead of overwriting; a rowCount of zero or less appends
        // nothing.
        for (int i = 0; i < rowCount; i++) {
            this.appendValue(convert(object));
        }
    }


    @Override
    public void set(final String newValue, final Selection rowSelection) {
        // Hands newValue to the storage hook as given, without passing it through convert as
        // setString and setObject do.
        for (int index : rowSelection) {
            set(index, newValue);
        }
    }

    @Override
    public void setObject(final int index, final Object object) {
        set(index, convert(object));
    }

    @Override
    public void setString(final int row, final String value) {
        set(row, convert(value));
    }

    @Override
    public void setInt(final int row, final int value) {
        // A value equal to the source type's missing sentinel becomes this column's marker; any
        // other value is stored as decimal text, so setInt(r, 42) stores "42".
        if (IntColumnImpl.isMissingValue(value)) {
            set(row, getMissingValue());
        } else {
            set(row, Integer.toString(value));
        }
    }

    @Override
    public void setShort(final int row, final short value) {
        if (ShortColumnImpl.isMissingValue(value)) {
            set(row, getMissingValue());
        } else {
            set(row, Short.toString(value));
        }
    }

    @Override
    public void setLong(final int row, final long value) {
        if (LongColumnImpl.isMissingValue(value)) {
            set(row, getMissingValue());
        } else {
            set(row, Long.toString(value));
        }
    }

    @Override
    public void setFloat(final int row, final float value) {
        if (FloatColumnImpl.isMissingValue(value)) {
            set(row, getMissingValue());
        } else {
            set(row, Float.toString(value));
        }
    }

    @Override
    public void setDouble(final int row, final double value) {
        if (DoubleColumnImpl.isMissingValue(value)) {
            set(row, getMissingValue());
        } else {
            set(row, Double.toString(value));
        }
    }

    /**
     * Booleans have no missing sentinel, so the stored text is always "true" or "false".
     */
    @Override
    public void setBoolean(final int row, final boolean value) {
        set(row, Boolean.toString(value));
    }

    @Override
    public abstract String get(int i);

    @Override
    public String getString(final int row) {
        return get(row);
    }

    @Override
    public Object getObject(final int row) {
        return get(row);
    }

    @Override
    public int getInt(final int row) {
        // A missing row yields IntColumnImpl's sentinel; any other text is parsed, so text such as
        // "abc" throws NumberFormatException, and the parsed Integer is unboxed on return.
        String value = get(row);
        if (isMissingValue(value)) {
            return IntColumnImpl.MISSING_VALUE;
        }
        return Integer.valueOf(value);
    }

    @Override
    public short getShort(final int row) {
        String value = get(row);
        if (isMissingValue(value)) {
            return ShortColumnImpl.MISSING_VALUE;
        }
        // Parsing follows the same rule as getInt: non-numeric text throws, and so does text
        // outside the short range.
        return Short.valueOf(value);
    }

    @Override
    public long getLong(final int row) {
        String value = get(row);
        if (isMissingValue(value)) {
            return LongColumnImpl.MISSING_VALUE;
        }
        return Long.valueOf(value);
    }

    @Override
    public float getFloat(final int row) {
        String value = get(row);
        if (isMissingValue(value)) {
            return FloatColumnImpl.MISSING_VALUE;
        }
        return Float.valueOf(value);
    }

    @Override
    public double getDouble(final int row) {
        String value = get(row);
        if (isMissingValue(value)) {
            return DoubleColumnImpl.MISSING_VALUE;
        }
        return Double.valueOf(value);
    }

    @Override
    public boolean getBoolean(final int row) {
        // A missing row reads as false; otherwise Boolean.valueOf returns true only for "true" in
        // any letter case, so "yes" or "1" also read as false.
        String value = get(row);
        if (isMissingValue(value)) {
            return false;
        } else {
            return Boolean.valueOf(value);
        }
    }

    @Override
    public boolean isMissing(final int row) {
        return isMissingValue(get(row));
    }

    protected boolean isMissingValue(final String value) {
        // Objects.equals lets a null stored value match a null marker without throwing.
        return Objects.equals(value, getMissingValue());
    }


    @Override
    public Set<String> asSet(Selection selection) {
        // The HashSet collapses duplicates, and it holds the missing marker as one entry if any
        // selected row is missing.
        Set<String> set = new HashSet<>();
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            set.add(this.get(row));
        }
        return set;
    }


    @Override
    public Column select(final Selection rows) {
        IntIterator iterator = rows.iterator();
        // Rows are copied in selection order into an empty column from emptyCopy, and each value
        // goes through append, so convert runs on it again.
        AbstractStringColumn column = (AbstractStringColumn) emptyCopy();

        while (iterator.hasNext()) {
            column.append(getString(iterator.nextInt()));
        }
        return column;
    }

    @Override
    public Column selectNoMissing(final Selection rows) {
        IntIterator iterator = rows.iterator();
        AbstractStringColumn column = (AbstractStringColumn) emptyCopy();

        while (iterator.hasNext()) {
            int index = iterator.nextInt();
            if (!isMissing(index)) {
                column.append(getString(index));
            }
        }
        return column;
    }

    @Override
    public List<String> top(final int n, Selection selection) {
        // Copies the selected values into a temporary column, sorts it with sortAscending, then
        // reads backwards from the end. With sorted values a,b,c,d,e and n = 2, i takes 4 then 3,
        // giving e then d. If n exceeds the count, the i >= 0 bound stops the loop.
        AbstractStringColumn tmp = (AbstractStringColumn) emptyCopy(selection.size());
        for (int index : selection) {
            tmp.append(get(index));
        }
        tmp.sortAscending();
        List<String> top = new ArrayList<>();
        for (int i = (tmp).size() - 1; i >= (tmp).size() - n && i >= 0; i--) {
            top.add(tmp.get(i));
        }
        return top;
    }

    @Override
    public List<String> bottom(final int n, Selection selection) {
        AbstractStringColumn tmp = (AbstractStringColumn) emptyCopy(selection.size());
        for (int index : selection) {
            tmp.append(get(index));
        }
        tmp.sortAscending();
        List<String> bottom = new ArrayList<>();
        // Takes the first n sorted values, so with a,b,c,d,e and n = 2 the result is a then b; a
        // smaller column yields all of its values.
        for (int i = 0; i < n && i < tmp.size(); i++) {
            bottom.add(tmp.get(i));
        }
        return bottom;
    }

    @Override
    public Selection isEqualTo(final CategoryStringColumn column, final Selection selection) {
        // Pairs the k-th row of this selection with the k-th row of the other column's full
        // selection and stops when either runs out. For example, with selection {2,5} and other
        // rows {0,1,2}, row 2 is compared with row 0 and row 5 with row 1. Matching uses
        // Objects.equals, so two nulls match, and the index added is this column's row.
        Selection results = new BitmapBackedSelection();
        IntIterator iterator = selection.iterator();
        IntIterator columnIterator = column.getSelection().iterator();
        while (iterator.hasNext() && columnIterator.hasNext()) {
            int i1 = iterator.nextInt();
            int i2 = columnIterator.nextInt();
            if (Objects.equals(get(i1), column.getString(i2))) {
                results.add(i1);
            }
        }
        return results;
    }

    @Override
    public Selection isNotEqualTo(final String string, final Selection selection) {
        Selection result = new BitmapBackedSelection();
        // Starts from a copy of the given selection and removes the rows that isEqualTo(string)
        // matches, so the result never holds a row outside the selection.
        result.or(selection);
        result.andNot(this.isEqualTo(string));
        return result;
    }

    @Override
    public Selection equalToIgnoringCase(final String string, final Selection selection) {
        return select(isEqualsIgnoreCase, string, selection);
    }

    @Override
    public Selection startsWith(final String string, final Selection selection) {
        return select(isStartsWith, string, selection);
    }

    @Override
    public Selection endsWith(final String string, final Selection selection) {
        return select(isEndsWith, string, selection);
    }

    @Override
    public Selection stringContains(final String string, final Selection selection) {
        return select(isStringContains, string, selection);
    }

    @Override
    public Selection matchesRegex(final String string, final Selection selection) {
        // The pattern is compiled once per call, so an invalid expression throws
        // PatternSyntaxException before any row is tested; matches() requires the whole value to
        // match, so pattern "b" does not match "abc".
        Pattern p = Pattern.compile(string);
        return select(isMatchesRegexp, p, selection);
    }

    @Override
    public Selection empty(final Selection selection) {
        return select(isEmpty, selection);
    }

    @Override
    public Selection isAlpha(final Selection selection) {
        return select(isAlpha, selection);
    }

    @Override
    public Selection isNumeric(final Selection selection) {
        return select(isNumeric, selection);
    }

    @Override
    public Selection isAlphaNumeric(final Selection selection) {
        return select(isAlphaNumeric, selection);
    }

    @Override
    public Selection isUpperCase(final Selection selection) {
        return select(isUpperCase, selection);
    }

    @Override
    public Selection isLowerCase(final Selection selection) {
        return select(isLowerCase, selection);
    }

    @Override
    public Selection hasLengthEqualTo(final int lengthChars, final Selection selection) {
        return select(isLengthEqualTo, lengthChars, selection);
    }

    @Override
    public Selection isShorterThan(final int lengthChars, final Selection selection) {
        return select(isShorterThan, lengthChars, selection);
    }

    @Override
    public Selection isLongerThan(final int lengthChars, final Selection selection) {
        return select(isLongerThan, lengthChars, selection);
    }

    @Override
    public Selection isMissing(final Selection selection) {
        return select(isMissing, selection);
    }

    @Override
    public Selection isNotMissing(final Selection selection) {
        return select(isNotMissing, selection);
    }

    /**
     * Every other filter ends here: each selected row's stored string is tested, and matching
     * indices are added to a new BitmapBackedSelection; the input selection is not modified.
     */
    @Override
    public Selection select(final StringPredicate predicate, final Selection selection) {
        Selection result = new BitmapBackedSelection();
        IntIterator iterator = selection.iterator();

        while (iterator.hasNext()) {
            int id = iterator.nextInt();
            String next = get(id);
            if (predicate.test(next)) {
                result.add(id);
            }
        }
        return result;
    }

    @Override
    public Selection select(final StringBiPredicate predicate, final String value, final Selection selection) {
        // Fixes the comparison argument inside a lambda, turning a two-argument predicate into a
        // one-argument one for the core select; the Pattern and int overloads below do the same.
        return select((String valueToTest) -> predicate.test(valueToTest, value), selection);
    }

    public Selection select(final StringPatternBiPredicate predicate, final Pattern pattern, final Selection selection) {
        return select((String valueToTest) -> predicate.test(valueToTest, pattern), selection);
    }

    public Selection select(final StringIntegerBiPredicate predicate, final int value, final Selection selection) {
        return select((String valueToTest) -> predicate.test(valueToTest, value), selection);
    }

    @Override
    public IntComparator rowComparator() {
        return rowComparator;
    }

    @Override
    public int compare(int row1, Column other, int row2) {
        return compare(this.get(row1), other.getString(row2));
    }

    private int compare(String s1, String s2) {
        // Reference equality returns 0 first, which covers both values being null. Otherwise null
        // sorts low, and String.compareTo orders by UTF-16 code unit with case kept, so "B" sorts
        // before "a".
        if (s1 == s2) {
            return 0;
        }
        if (s1 == null) {
            return -1;
        }
        if (s2 == null) {
            return 1;
        }
        return (s1.compareTo(s2));
    }

    public String convert(final String stringValue) {
        // A value is replaced by the missing marker if TypeUtils.isNullOrEmpty accepts it or it
        // appears in TypeUtils.MISSING_INDICATORS; all other text is returned unchanged.
        if (TypeUtils.isNullOrEmpty(stringValue) || TypeUtils.MISSING_INDICATORS.contains(stringValue)) {
            return getMissingValue();
        }
        return stringValue;
    }

    /**
     * A non-string object becomes its String.valueOf text, so Integer 7 becomes "7" before the
     * missing check, while null is passed to the String overload as is.
     */
    public String convert(Object objectValue) {
        if (objectValue != null) {
            if (!(objectValue instanceof String)) {
                objectValue = String.valueOf(objectValue);
            }
        }
        return convert((String) objectValue);
    }

    /**
     * These two compare with the constant StringColumnImpl.MISSING_VALUE, not with the instance's
     * getMissingValue that isMissing(int) uses.
     */
    public static StringPredicate isMissing = (i) -> (Objects.equals(i, StringColumnImpl.MISSING_VALUE));

    public static StringPredicate isNotMissing = (i) -> (!Objects.equals(i, StringColumnImpl.MISSING_VALUE));

    /**
     * In the four text predicates, identical references, including two nulls, count as a match,
     * and a null value otherwise never matches; for example, isStartsWith("apple", "app") and
     * isEqualsIgnoreCase("ABC", "abc") are both true.
     */
    public static StringBiPredicate isEqualsIgnoreCase = (valueToTest, valueToCompareAgainst) ->
            valueToTest == valueToCompareAgainst || valueToTest != null && valueToTest.equalsIgnoreCase(valueToCompareAgainst);
    public static StringBiPredicate isStartsWith = (valueToTest, valueToCompareAgainst) ->
            valueToTest == valueToCompareAgainst || valueToTest != null && valueToTest.startsWith(valueToCompareAgainst);

    public static StringBiPredicate isEndsWith = (valueToTest, valueToCompareAgainst) ->
            valueToTest == valueToCompareAgainst || valueToTest != null && valueToTest.endsWith(valueToCompareAgainst);

    public static StringBiPredicate isStringContains = (valueToTest, valueToCompareAgainst) ->
            valueToTest == valueToCompareAgainst || valueToTest != null && valueToTest.contains(valueToCompareAgainst);

    public static StringPatternBiPredicate isMatchesRegexp = (valueToTest, pattern) ->
            (valueToTest != null && pattern.matcher(valueToTest).matches());

    /**
     * The length predicates never match null and count UTF-16 chars; for example,
     * isShorterThan("abc", 4) is true because 3 < 4, and isLongerThan("abc", 3) is false.
     */
    public static StringIntegerBiPredicate isLengthEqualTo = (String valueToTest, int valueToCompareAgainst) ->
            ((valueToTest != null) && (valueToTest.length() == valueToCompareAgainst));

    public static StringIntegerBiPredicate isLongerThan = (String valueToTest, int valueToCompareAgainst) ->
            ((valueToTest != null) && (valueToTest.length() > valueToCompareAgainst));

    public static StringIntegerBiPredicate isShorterThan = (String valueToTest, int valueToCompareAgainst) ->
            ((valueToTest != null) && (valueToTest.length() < valueToCompareAgainst));

    /**
     * Each single-argument predicate rejects null before its check, so a null stored value never
     * counts as empty, numeric, alphabetic or cased.
     */
    public static StringPredicate isEmpty = s -> (s != null && s.isEmpty());

    public static StringPredicate isNumeric = s -> (s != null && StringUtils.isNumeric(s));

    public static StringPredicate isAlpha = s -> (s != null && StringUtils.isAlpha(s));

    public static StringPredicate isAlphaNumeric = s -> (s != null && StringUtils.isAlphanumeric(s));

    public static StringPredicate isUpperCase = s -> (s != null && StringUtils.isAllUpperCase(s));

    public static StringPredicate isLowerCase = s -> (s != null && StringUtils.isAllLowerCase(s));
}
