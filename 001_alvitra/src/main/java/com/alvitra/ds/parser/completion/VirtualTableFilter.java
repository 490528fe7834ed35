package com.alvitra.ds.parser.completion;

import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.tspace.vtable.VirtualTableCollection;

/**
 * Schema object filter that filters on virtual tables
 */
public class VirtualTableFilter implements SchemaObjectFilter {

    /**
     * Filters the specified object
     * @param resource the object.
     * @return true if the object is accepted, false otherwise.
     */
    @Override
    public boolean filter(SchemaObject resource) {
        // Accepts only virtual table collections, so a null resource is rejected.
        return resource instanceof VirtualTableCollection;
    }

}
