/*
 * Base for moderator operations that accept an optional AT node modifier. Subclasses parse the
 * node name with getNodeName into a Definition when the command is converted, and later resolve it
 * to a fabric node with getNode when it runs.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractModeratorOperation;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.lang.DSLStatement;

/**
 * A base class for all classes, which support an optional node parameter ('At' modifier).
 */
public abstract class AbstractNodeOperation extends AbstractModeratorOperation
{
    /**
     * Passes false as the first superclass flag; the other constructor forwards isAdministrative
     * there instead, and both pass true as the second flag.
     */
    protected AbstractNodeOperation()
    {
        super(false, true);
    }

    protected AbstractNodeOperation(boolean isAdministrative)
    {
        super(isAdministrative, true);
    }


    protected static String getNodeName(final DSLStatement statement) throws ParsingException
    {
        return AtNodeOrAtDomainModifier.getValue(statement);
    }


    /**
     * A null name means the moderator's own fabric node, any other name is looked up. A null
     * result from either path throws FabricException, so callers never get null; a missing local
     * node gives the message "Node 'null' not found.".
     */
    FabricNodeReference getNode(String nodeName) throws FabricException
    {
        FabricNodeReference node = (nodeName == null) ? callable.getModerator().getFabricNode() :
                                                        callable.getModerator().lookupFabricNode(nodeName);
        if (node == null)
            throw new FabricException("Node '" + nodeName + "' not found.");

        return node;
    }






    public static class Definition extends AbstractSLStatement
    {
        String nodeName;


        public Definition(final String name, final String nodeName)
        {
            super(name);
            this.nodeName = nodeName;
        }


        public String getNodeName()
        {
            return nodeName;
        }
    }
}
