/*
 * Declares a category-based string column whose static factories each build a CategoryColumnImpl
 * from one input: a name, a name plus initial categories as an array or collection, metadata, or a
 * name and a size.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.StringPredicate;

import java.util.Collection;

public interface CategoryColumn extends CategoryStringColumn {

    static CategoryColumn create(String name) {
        return new CategoryColumnImpl(name);
    }

    static CategoryColumn create(String name, String[] categories) {
        return new CategoryColumnImpl(name, categories);
    }

    static CategoryColumn create(String name, Collection<String> categories) {
        return new CategoryColumnImpl(name, categories);
    }

    static CategoryColumn create(ColumnMetadata metadata) {
        return new CategoryColumnImpl(metadata);
    }

    static CategoryColumn create(String name, int size) {
        return new CategoryColumnImpl(name, size);
    }

    CategoryColumn selectIf(StringPredicate predicate);

    IntColumn toIntColumn();
}
