/*
 * Accepts only schema objects that are collections whose type is not among the excluded types. An
 * empty exclusion list accepts every collection, and any non-collection object is always rejected.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;

import java.util.Arrays;
import java.util.List;

public class CollectionExcludeFilter implements SchemaObjectFilter {
    private List<CollectionType> excludeTypes;
    public CollectionExcludeFilter(CollectionType... excludeTypes) {
        this.excludeTypes = Arrays.asList(excludeTypes);
    }

    @Override
    public boolean filter(SchemaObject o) {
        return o instanceof Collection && !excludeTypes.contains(((Collection)o).getCollectionType());
    }
}
