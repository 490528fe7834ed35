/*
 * Presents a parent string column through a selection. The constructor hands both to ColumnWrapper
 * and keeps its own typed reference to the parent, and every method here forwards to that parent
 * with its arguments unchanged. The view holds no values of its own, so a change made through it
 * or directly on the parent is seen by both. Methods that take a Selection use the caller's
 * selection as given, not limited to the view's.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.StringBiPredicate;
import com.alvitra.ds.stable.filtering.StringPredicate;
import com.alvitra.ds.stable.utils.Selection;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A view of a parent string-valued column limited to a selection. Writes and row reads go straight
 * to the parent and use parent row numbers; the queries without a Selection use the view's
 * selection.
 */
public class CategoryStringColumnWrapper extends ColumnWrapper implements CategoryStringColumn {

    /**
     * The same object given to the superclass, kept with its string-column type so the string
     * methods can be called without casts.
     */
    private final CategoryStringColumn parent;

    /**
     * Package-private, so only code in this package can build such a view.
     */
    CategoryStringColumnWrapper(CategoryStringColumn parent, Selection selection) {
        super(parent, selection);
        this.parent = parent;
    }

    @Override
    public long sizeInMemory(Selection selection) {
        return parent.sizeInMemory(selection);
    }

    @Override
    public void set(int row, String value) {
        parent.set(row, value);
    }

    @Override
    public void set(String value, Selection selection) {
        parent.set(value, selection);
    }

    @Override
    public void removeRow(int row) {
        parent.removeRow(row);
    }

    @Override
    public void append(String value) {
        parent.append(value);
    }

    @Override
    public void appendAll(List<String> values) {
        parent.appendAll(values);
    }

    @Override
    public String get(int row) {
        return parent.get(row);
    }

    @Override
    public String getMissingValue() {
        return parent.getMissingValue();
    }

    @Override
    public CategoryStringColumn emptyCopy() {
        return parent.emptyCopy();
    }

    @Override
    public CategoryStringColumn emptyCopy(int rowSize) {
        return parent.emptyCopy(rowSize);
    }

    @Override
    public CategoryStringColumn copy() {
        return parent.copy();
    }

    @Override
    public Set<String> asSet(Selection selection) {
        return parent.asSet(selection);
    }

    @Override
    public List<String> top(int n, Selection selection) {
        return parent.top(n, selection);
    }

    @Override
    public List<String> bottom(int n, Selection selection) {
        return parent.bottom(n, selection);
    }

    @Override
    public Selection select(StringPredicate predicate, Selection selection) {
        return parent.select(predicate, selection);
    }

    @Override
    public Selection select(StringBiPredicate predicate, String value, Selection selection) {
        return parent.select(predicate, value, selection);
    }

    @Override
    public Selection isEqualTo(CategoryStringColumn column, Selection selection) {
        return parent.isEqualTo(column, selection);
    }

    @Override
    public Selection isEqualTo(String string, Selection selection) {
        return parent.isEqualTo(string, selection);
    }

    @Override
    public Selection isNotEqualTo(String string, Selection selection) {
        return parent.isNotEqualTo(string, selection);
    }

    @Override
    public Selection equalToIgnoringCase(String string, Selection selection) {
        return parent.equalToIgnoringCase(string, selection);
    }

    @Override
    public Selection startsWith(String string, Selection selection) {
        return parent.startsWith(string, selection);
    }

    @Override
    public Selection endsWith(String string, Selection selection) {
        return parent.endsWith(string, selection);
    }

    @Override
    public Selection stringContains(String string, Selection selection) {
        return parent.stringContains(string, selection);
    }

    @Override
    public Selection matchesRegex(String string, Selection selection) {
        return parent.matchesRegex(string, selection);
    }

    @Override
    public Selection empty(Selection selection) {
        return parent.empty(selection);
    }

    @Override
    public Selection isAlpha(Selection selection) {
        return parent.isAlpha(selection);
    }

    @Override
    public Selection isNumeric(Selection selection) {
        return parent.isNumeric(selection);
    }

    @Override
    public Selection isAlphaNumeric(Selection selection) {
        return parent.isAlphaNumeric(selection);
    }

    @Override
    public Selection isUpperCase(Selection selection) {
        return parent.isUpperCase(selection);
    }

    @Override
    public Selection isLowerCase(Selection selection) {
        return parent.isLowerCase(selection);
    }

    @Override
    public Selection hasLengthEqualTo(int lengthChars, Selection selection) {
        return parent.hasLengthEqualTo(lengthChars, selection);
    }

    @Override
    public Selection isShorterThan(int lengthChars, Selection selection) {
        return parent.isShorterThan(lengthChars, selection);
    }

    @Override
    public Selection isLongerThan(int lengthChars, Selection selection) {
        return parent.isLongerThan(lengthChars, selection);
    }

    @Override
    public Selection isIn(Selection selection, String... strings) {
        return parent.isIn(selection, strings);
    }

    @Override
    public Selection isIn(Collection<String> strings, Selection selection) {
        return parent.isIn(strings, selection);
    }

    @Override
    public Selection isNotIn(Selection selection, String... strings) {
        return parent.isNotIn(selection, strings);
    }

    @Override
    public Selection isNotIn(Collection<String> strings, Selection selection) {
        return parent.isNotIn(strings, selection);
    }
}
