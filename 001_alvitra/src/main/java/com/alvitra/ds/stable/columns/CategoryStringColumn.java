/*
 * Defines the string operations shared by category and string columns: filters that return a
 * Selection of matching row numbers, and text operations that return a new column. Each filter
 * without a selection argument passes getSelection() to an abstract overload that the implementing
 * column supplies. Most text operations go through the private mapRows, which makes an empty copy,
 * renames it and appends one transformed value per shown row; the function is not called for
 * missing rows. tokens and uniqueTokens instead build a column with one row per token. Splitting
 * always goes through splitTokens, which treats the separator as literal text.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.StringBiPredicate;
import com.alvitra.ds.stable.filtering.StringPredicate;
import com.alvitra.ds.stable.lists.IntIterator;
import com.alvitra.ds.stable.rplmethod.ColumnOperation;
import com.alvitra.ds.stable.rplmethod.IsMethod;
import com.alvitra.ds.stable.rplmethod.RPLMethod;
import com.alvitra.ds.stable.utils.Selection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

/**
 * String-valued column API shared by category and string columns. The text operations return a
 * new column of the same kind with one row per shown row; a missing row stays missing.
 */
public interface CategoryStringColumn extends Column {

    /**
     * Approximate bytes taken by the values of the selected rows.
     */
    long sizeInMemory(Selection selection);

    void set(int row, String value);

    void set(String value, Selection selection);

    /**
     * Clears the value of the row without removing the row.
     */
    void removeRow(int row);

    void append(String value);

    void appendAll(List<String> values);

    /**
     * Returns the value, or the missing value (null) for a missing row.
     */
    String get(int row);

    String getMissingValue();

    @Override
    CategoryStringColumn emptyCopy();

    @Override
    CategoryStringColumn emptyCopy(int rowSize);

    @Override
    CategoryStringColumn copy();

    /**
     * Default forms like this one pass the column's current selection to the overload that takes a
     * Selection, so they cover only the shown rows.
     */
    default Set<String> asSet() {
        return asSet(getSelection());
    }

    Set<String> asSet(Selection selection);

    /**
     * The n largest values, largest first.
     */
    default List<String> top(int n) {
        return top(n, getSelection());
    }

    List<String> top(int n, Selection selection);

    /**
     * The n smallest values, smallest first.
     */
    default List<String> bottom(int n) {
        return bottom(n, getSelection());
    }

    List<String> bottom(int n, Selection selection);

    default Selection select(StringPredicate predicate) {
        return select(predicate, getSelection());
    }

    Selection select(StringPredicate predicate, Selection selection);

    Selection select(StringBiPredicate predicate, String value, Selection selection);

    default Selection isEqualTo(CategoryStringColumn column) {
        return isEqualTo(column, getSelection());
    }

    Selection isEqualTo(CategoryStringColumn column, Selection selection);

    @RPLMethod(description = "Filters rows equal to the string.")
    @IsMethod
    default Selection isEqualTo(String string) {
        return isEqualTo(string, getSelection());
    }

    Selection isEqualTo(String string, Selection selection);

    @RPLMethod(description = "Filters rows not equal to the string.")
    @IsMethod
    default Selection isNotEqualTo(String string) {
        return isNotEqualTo(string, getSelection());
    }

    Selection isNotEqualTo(String string, Selection selection);

    @RPLMethod(description = "Filters rows equal to the string ignoring case.")
    @IsMethod
    default Selection equalToIgnoringCase(String string) {
        return equalToIgnoringCase(string, getSelection());
    }

    Selection equalToIgnoringCase(String string, Selection selection);

    @RPLMethod(description = "Filters rows starting with the string.")
    @IsMethod
    default Selection startsWith(String string) {
        return startsWith(string, getSelection());
    }

    Selection startsWith(String string, Selection selection);

    @RPLMethod(description = "Filters rows ending with the string.")
    @IsMethod
    default Selection endsWith(String string) {
        return endsWith(string, getSelection());
    }

    Selection endsWith(String string, Selection selection);

    @RPLMethod(description = "Filters rows containing the string.")
    @IsMethod
    default Selection stringContains(String string) {
        return stringContains(string, getSelection());
    }

    Selection stringContains(String string, Selection selection);

    @RPLMethod(description = "Filters rows matching the regular expression as a whole.")
    @IsMethod
    default Selection matchesRegex(String string) {
        return matchesRegex(string, getSelection());
    }

    Selection matchesRegex(String string, Selection selection);

    @RPLMethod(description = "Filters rows holding an empty string.")
    @IsMethod
    default Selection empty() {
        return empty(getSelection());
    }

    Selection empty(Selection selection);

    @RPLMethod(description = "Filters rows holding only letters.")
    @IsMethod
    default Selection isAlpha() {
        return isAlpha(getSelection());
    }

    Selection isAlpha(Selection selection);

    @RPLMethod(description = "Filters rows holding only digits.")
    @IsMethod
    default Selection isNumeric() {
        return isNumeric(getSelection());
    }

    Selection isNumeric(Selection selection);

    @RPLMethod(description = "Filters rows holding only letters and digits.")
    @IsMethod
    default Selection isAlphaNumeric() {
        return isAlphaNumeric(getSelection());
    }

    Selection isAlphaNumeric(Selection selection);

    @RPLMethod(description = "Filters rows in upper case.")
    @IsMethod
    default Selection isUpperCase() {
        return isUpperCase(getSelection());
    }

    Selection isUpperCase(Selection selection);

    @RPLMethod(description = "Filters rows in lower case.")
    @IsMethod
    default Selection isLowerCase() {
        return isLowerCase(getSelection());
    }

    Selection isLowerCase(Selection selection);

    @RPLMethod(description = "Filters rows of the given length.")
    @IsMethod
    default Selection hasLengthEqualTo(int lengthChars) {
        return hasLengthEqualTo(lengthChars, getSelection());
    }

    Selection hasLengthEqualTo(int lengthChars, Selection selection);

    @RPLMethod(description = "Filters rows shorter than the given length.")
    @IsMethod
    default Selection isShorterThan(int lengthChars) {
        return isShorterThan(lengthChars, getSelection());
    }

    Selection isShorterThan(int lengthChars, Selection selection);

    @RPLMethod(description = "Filters rows longer than the given length.")
    @IsMethod
    default Selection isLongerThan(int lengthChars) {
        return isLongerThan(lengthChars, getSelection());
    }

    Selection isLongerThan(int lengthChars, Selection selection);

    @RPLMethod(syntax = "(<string>, ...)", description = "Filters rows equal to one of the strings.")
    @IsMethod
    default Selection isIn(String... strings) {
        // The selection comes first in the called overload because a varargs parameter must be
        // last; the Collection overload takes it last instead.
        return isIn(getSelection(), strings);
    }

    Selection isIn(Selection selection, String... strings);

    default Selection isIn(Collection<String> strings) {
        return isIn(strings, getSelection());
    }

    Selection isIn(Collection<String> strings, Selection selection);

    @RPLMethod(syntax = "(<string>, ...)", description = "Filters rows equal to none of the strings.")
    @IsMethod
    default Selection isNotIn(String... strings) {
        return isNotIn(getSelection(), strings);
    }

    Selection isNotIn(Selection selection, String... strings);

    default Selection isNotIn(Collection<String> strings) {
        return isNotIn(strings, getSelection());
    }

    Selection isNotIn(Collection<String> strings, Selection selection);

    @RPLMethod(description = "Converts the strings to upper case.")
    @ColumnOperation
    default CategoryStringColumn upperCase() {
        // String::toUpperCase is called without a Locale, so it uses the JVM's default locale, as
        // lowerCase does.
        return mapValues(name() + "[ucase]", String::toUpperCase);
    }

    @RPLMethod(description = "Converts the strings to lower case.")
    @ColumnOperation
    default CategoryStringColumn lowerCase() {
        return mapValues(name() + "[lcase]", String::toLowerCase);
    }

    @RPLMethod(description = "Removes leading and trailing white space.")
    @ColumnOperation
    default CategoryStringColumn trim() {
        return mapValues(name() + "[trim]", String::trim);
    }

    @RPLMethod(description = "Replaces every match of the regular expression.")
    @ColumnOperation
    default CategoryStringColumn replaceAll(String regex, String replacement) {
        // regex is a java.util.regex pattern applied to each row. replacement can refer to groups
        // such as $1, so a literal dollar sign or backslash in it must be escaped.
        return mapValues(name() + "[repl]", value -> value.replaceAll(regex, replacement));
    }

    @RPLMethod(description = "Replaces the first match of the regular expression.")
    @ColumnOperation
    default CategoryStringColumn replaceFirst(String regex, String replacement) {
        // Uses the same "[repl]" suffix as replaceAll, so both results get the same name.
        return mapValues(name() + "[repl]", value -> value.replaceFirst(regex, replacement));
    }

    /**
     * Positions past the end of a string are taken as its end.
     */
    @RPLMethod(description = "Takes the characters from start up to but excluding end.")
    @ColumnOperation
    default CategoryStringColumn substring(int start, int end) {
        // Both ends are clamped to the length, and end is raised to at least start. For "abc", (1,
        // 9) gives "bc", (5, 9) gives "" and (2, 1) gives "". A negative start is not clamped and
        // must be avoided.
        return mapValues(name() + "[sub]", value -> value.substring(Math.min(start, value.length()),
                Math.max(Math.min(start, value.length()), Math.min(end, value.length()))));
    }

    @RPLMethod(description = "Takes the characters from start to the end.")
    @ColumnOperation
    default CategoryStringColumn substring(int start) {
        // Clamps start only from above, so "abc" with start 5 gives an empty string.
        return mapValues(name() + "[sub]", value -> value.substring(Math.min(start, value.length())));
    }

    @RPLMethod(description = "Formats each string with the java.util.Formatter pattern.")
    @ColumnOperation
    default CategoryStringColumn format(String formatString) {
        // Each value is the formatter's only argument, so "%5s" turns "ab" into "   ab", and a
        // pattern that needs a second argument throws.
        return mapValues(name() + "[formatted]", value -> String.format(formatString, value));
    }

    @RPLMethod(description = "Pads the strings at the end to the minimum length.")
    @ColumnOperation
    default CategoryStringColumn padEnd(int minLength, char padChar) {
        return mapValues(name() + "[pad]", value -> {
            StringBuilder builder = new StringBuilder(value);
            // Appends padChar until minLength is reached and leaves longer strings unchanged, so
            // "ab" with 4 and '*' gives "ab**".
            while (builder.length() < minLength) {
                builder.append(padChar);
            }
            return builder.toString();
        });
    }

    @RPLMethod(description = "Pads the strings at the start to the minimum length.")
    @ColumnOperation
    default CategoryStringColumn padStart(int minLength, char padChar) {
        return mapValues(name() + "[pad]", value -> {
            StringBuilder builder = new StringBuilder();
            // Builds minLength minus the length copies of padChar first, then adds the value, so
            // "ab" with 4 and '0' gives "00ab".
            for (int i = value.length(); i < minLength; i++) {
                builder.append(padChar);
            }
            return builder.append(value).toString();
        });
    }

    /**
     * The longest common start of each row and the same row of the other column.
     */
    @RPLMethod(description = "Takes the common prefix with the other column, row by row.")
    @ColumnOperation
    default CategoryStringColumn commonPrefix(Column other) {
        return mapRows(name() + "[prefix]", (row, value) -> {
            // Reads the other column at the same source row number, so that column needs a row for
            // every shown row; a missing value there makes the result row missing.
            String otherValue = other.getString(row);
            if (otherValue == null) {
                return null;
            }
            int length = 0;
            // Counts matching characters from the start, so "flower" and "flow" give "flow", and
            // strings with different first letters give "".
            while (length < value.length() && length < otherValue.length()
                    && value.charAt(length) == otherValue.charAt(length)) {
                length++;
            }
            return value.substring(0, length);
        });
    }

    /**
     * The longest common end of each row and the same row of the other column.
     */
    @RPLMethod(description = "Takes the common suffix with the other column, row by row.")
    @ColumnOperation
    default CategoryStringColumn commonSuffix(Column other) {
        return mapRows(name() + "[suffix]", (row, value) -> {
            String otherValue = other.getString(row);
            if (otherValue == null) {
                return null;
            }
            int length = 0;
            while (length < value.length() && length < otherValue.length()
                    && value.charAt(value.length() - 1 - length) == otherValue.charAt(otherValue.length() - 1 - length)) {
                length++;
            }
            return value.substring(value.length() - length);
        });
    }

    /**
     * Joins each row with the same row of the other columns; a missing value in any of them makes
     * the row missing.
     */
    @RPLMethod(syntax = "(<separator>, <column>, ...)", description = "Joins the columns row by row with the separator.")
    @ColumnOperation
    default CategoryStringColumn join(String separator, Column... columns) {
        return mapRows(name() + "[join]", (row, value) -> {
            StringBuilder builder = new StringBuilder(value);
            for (Column column : columns) {
                // Each other column is read at the same source row. With separator "-", the value
                // "a" and the other values "b" and "c" give "a-b-c".
                String otherValue = column.getString(row);
                if (otherValue == null) {
                    return null;
                }
                builder.append(separator).append(otherValue);
            }
            return builder.toString();
        });
    }

    @RPLMethod(description = "Appends the string to each row.")
    @ColumnOperation
    default CategoryStringColumn concat(String append) {
        return mapValues(name() + "[concat]", value -> value + append);
    }

    @RPLMethod(description = "Sorts the space separated tokens of each row.")
    @ColumnOperation
    default CategoryStringColumn tokenizeAndSort() {
        return tokenizeAndSort(" ");
    }

    @RPLMethod(description = "Sorts the separated tokens of each row.")
    @ColumnOperation
    default CategoryStringColumn tokenizeAndSort(String separator) {
        return mapValues(name() + "[sorted]", value -> {
            // Empty tokens are dropped, so "b a  c" gives "a b c". The sort uses String natural
            // order, so uppercase sorts before lowercase: "b A a" gives "A a b".
            String[] tokens = splitTokens(value, separator);
            Arrays.sort(tokens);
            return String.join(separator, tokens);
        });
    }

    @RPLMethod(description = "Removes repeated separated tokens of each row.")
    @ColumnOperation
    default CategoryStringColumn tokenizeAndRemoveDuplicates(String separator) {
        return mapValues(name() + "[without duplicates]",
                value -> String.join(separator, new LinkedHashSet<>(Arrays.asList(splitTokens(value, separator)))));
    }

    /**
     * Unlike the other operations, the result has one row per token.
     */
    @RPLMethod(description = "Returns every separated token of the rows.")
    @ColumnOperation
    default CategoryStringColumn tokens(String separator) {
        // Starts from emptyCopy() with no row count, because the number of tokens is not known
        // beforehand.
        CategoryStringColumn result = emptyCopy();
        result.setName(name() + "[tokens]");
        IntIterator iterator = getSelection().iterator();
        while (iterator.hasNext()) {
            String value = get(iterator.nextInt());
            // A missing row adds no row at all, unlike mapRows, which appends a missing value for
            // it.
            if (value != null) {
                result.appendAll(Arrays.asList(splitTokens(value, separator)));
            }
        }
        return result;
    }

    /**
     * Unlike the other operations, the result has one row per distinct token.
     */
    @RPLMethod(description = "Returns every distinct separated token of the rows.")
    @ColumnOperation
    default CategoryStringColumn uniqueTokens(String separator) {
        // One set spans all rows and keeps first-seen order, so the rows "a b" and "b c" give a,
        // b, c.
        Set<String> tokens = new LinkedHashSet<>();
        IntIterator iterator = getSelection().iterator();
        while (iterator.hasNext()) {
            String value = get(iterator.nextInt());
            if (value != null) {
                tokens.addAll(Arrays.asList(splitTokens(value, separator)));
            }
        }
        CategoryStringColumn result = emptyCopy();
        result.setName(name() + "[unique tokens]");
        result.appendAll(new ArrayList<>(tokens));
        return result;
    }

    /**
     * Splits on the literal separator and drops empty tokens.
     */
    private static String[] splitTokens(String value, String separator) {
        List<String> tokens = new ArrayList<>();
        // Pattern.quote makes separators such as "." or "|" literal. split already drops trailing
        // empty strings and the filter drops the rest, so "a||b" with "|" gives [a, b], and "|a"
        // gives [a].
        for (String token : value.split(java.util.regex.Pattern.quote(separator))) {
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        return tokens.toArray(new String[0]);
    }

    private CategoryStringColumn mapValues(String newName, UnaryOperator<String> function) {
        // Adapts a per-value function to mapRows by ignoring the row number.
        return mapRows(newName, (row, value) -> function.apply(value));
    }

    /**
     * Builds a column of the same kind from the shown rows; the function gets the row number and
     * the text, and is not called for a missing row.
     */
    private CategoryStringColumn mapRows(String newName, BiFunction<Integer, String, String> function) {
        // Result rows are positions in selection order, while the function gets the source row
        // number, which lets callers read other columns in the source numbering.
        CategoryStringColumn result = emptyCopy(size());
        result.setName(newName);
        IntIterator iterator = getSelection().iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            String value = get(row);
            // A missing row appends null without calling the function, which keeps result
            // positions aligned with the selection.
            result.append(value == null ? null : function.apply(row, value));
        }
        return result;
    }
}
