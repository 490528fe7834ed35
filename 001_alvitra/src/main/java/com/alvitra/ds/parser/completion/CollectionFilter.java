/*
 * Accepts only schema objects that are collections of one of the given types. With no types given,
 * no object passes, and non-collection objects never pass.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;

import java.util.Arrays;
import java.util.List;

public class CollectionFilter implements SchemaObjectFilter {
    private List<CollectionType> types;

    public CollectionFilter(CollectionType... types) {
        this.types = Arrays.asList(types);
    }

    @Override
    public boolean filter(SchemaObject schemaObject) {
        return schemaObject instanceof Collection && types.contains(((Collection)schemaObject).getCollectionType());
    }
}
