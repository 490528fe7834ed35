/*
 * Searches RDS.REPLICAS by NAME, labelling hits Replica.
 */
package com.alvitra.ds.analyze.finder;

public class ReplicaFinder extends SchemaTypeFinder
{
    public ReplicaFinder()
    {
        super("Replica", "RDS", "REPLICAS", "NAME", "DATASPACE_NAME");
    }
}
