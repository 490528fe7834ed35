/*
 * Searches SYS.ROUTINES by SPECIFIC_NAME under the label Function, discarding rows from system
 * dataspaces.
 */
package com.alvitra.ds.analyze.finder;

import com.alvitra.sef.dispatcher.AbstractOperation;

public class FunctionFinder extends SchemaTypeFinder
{

    public FunctionFinder()
    {
        super("Function", "SYS", "ROUTINES", "SPECIFIC_NAME", "SPECIFIC_SCHEMA");
    }

    @Override
    public boolean findFilter(Object[] current)
    {
        // Index 1 of the row is treated as the dataspace name for this check.
        return ! AbstractOperation.isSystemDataspace((String)current[1]);
    }
}
