package com.alvitra.ds.stable.columns;

import java.util.Collection;

/**
 * Column of strings stored as they are, one string per row, without a dictionary.
 */
public interface StringColumn extends CategoryStringColumn {

    static StringColumn create(String name) {
        return new StringColumnImpl(name);
    }

    /**
     * initialSize only presizes the storage; the column starts with no rows.
     */
    static StringColumn create(String name, int initialSize) {
        return new StringColumnImpl(name, initialSize);
    }

    static StringColumn create(String name, Collection<String> values) {
        return new StringColumnImpl(name, values);
    }

    static StringColumn create(ColumnMetadata metadata) {
        return new StringColumnImpl(metadata);
    }

    @Override
    StringColumn emptyCopy();

    @Override
    StringColumn emptyCopy(int rowSize);

    @Override
    StringColumn copy();
}
