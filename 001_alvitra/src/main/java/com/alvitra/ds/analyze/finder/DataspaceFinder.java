/*
 * Searches schema names in SYS.SYSTEM_SCHEMAS and labels them Schema, passing null for the last
 * column argument.
 */
package com.alvitra.ds.analyze.finder;

public class DataspaceFinder extends SchemaTypeFinder
{
    public DataspaceFinder()
    {
        super("Schema", "SYS", "SYSTEM_SCHEMAS", "TABLE_SCHEM", (String)null);
    }
}
