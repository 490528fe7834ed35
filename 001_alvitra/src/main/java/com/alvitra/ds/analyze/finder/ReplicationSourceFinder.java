/*
 * Searches RDS.REPLICATION_SOURCES by NAME, labelling hits ReplicationSource.
 */
package com.alvitra.ds.analyze.finder;

public class ReplicationSourceFinder extends SchemaTypeFinder
{
    public ReplicationSourceFinder()
    {
        super("ReplicationSource", "RDS", "REPLICATION_SOURCES", "NAME", "DATASPACE_NAME");
    }
}
