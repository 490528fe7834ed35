package com.alvitra.ds.parser.completion;

import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.server.VirtualServerObject;

/**
 * Schema object filter that filters on virtual servers
 */
public class VirtualServerFilter implements SchemaObjectFilter {

    /**
     * Filters the specified object
     * @param resource the object.
     * @return true if the object is accepted, false otherwise.
     */
    @Override
    public boolean filter(SchemaObject resource) {
        // Accepts only virtual server objects, so a null resource is rejected.
        return resource instanceof VirtualServerObject;
    }

}
