/*
 * Searches the SDS.SYSLDEF table with the shared schema-finder query under the label Actor.
 */
package com.alvitra.ds.analyze.finder;

public class ActorFinder extends SchemaTypeFinder
{
    public ActorFinder()
    {
        super("Actor", "SDS", "SYSLDEF", "ENTITY_NAME", "COMPONENT_NAME");
    }

    @Override
    protected String generateStatement()
    {
        // The appended text begins with AND, so it relies on the base statement already ending in
        // a WHERE condition.
        return super.generateStatement() + " AND ENTITY_TYPE = 'ACTOR'";
    }
}
