/*
 * Shared base for commands that list replication entities in the current node, a named node or the
 * whole sysplex. The constructor builds the syntax and help lines from getEntityName, which
 * therefore runs before subclass fields are set. convertDslToSl resolves the node name and hands
 * it to the subclass's createDefinition, and getEventScope lets subclasses pick a scope from the
 * session.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * Base class for operations that list replication entities.
 */
abstract class AbstractListReplicationEntitiesOperation extends AbstractNodeOperation
{
    AbstractListReplicationEntitiesOperation(final String name)
    {
        createDSLSyntax(name);
        syntax.setAction(name.toUpperCase());
        syntax.addModifier(new AtNodeOrAtDomainModifier());

        // For example, an entity name of "replica" produces "replicas" in all three description
        // lines below.
        String entitiesName = getEntityName() + "s";

        String description = name + "                    - Returns a list of " + entitiesName + " in the current node.\n" +
                             name + " at node <NodeName> - Returns a list of " + entitiesName + " in the specified node.\n" +
                             name + " at domain          - Returns a list of " + entitiesName + " in the sysplex.";

        syntax.setDescription(description);
    }


    @Override
    public SLStatement convertDslToSl(final DSLStatement statement) throws ParsingException
    {
        return createDefinition(getNodeName(statement));
    }




    abstract String getEntityName();
    public abstract AbstractNodeOperation.Definition createDefinition(String nodeName);


    static EventScope getEventScope(final AbstractNodeOperation.Definition definition, final MFSession session)
    {
        // Routed sessions use the GLOBAL scope, local ones the INHERITED scope.
        return (session.isRouted()) ? EventScope.GLOBAL : EventScope.INHERITED;
    }
}
