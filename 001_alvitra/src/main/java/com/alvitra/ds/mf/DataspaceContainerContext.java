package com.alvitra.ds.mf;

import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.slex.MFContext;

/**
 * Concrete class that allows for a dataspace and its name and type to be
 * returned.
 */
class DataspaceContainerContext implements MFContext
{
    /**
     * Retains the Dataspace whose name and type information is
     * retrieved.
     */
    protected AbstractDataspace dataspace = null;

    /**
     * Creates a new context object using the given dataspace.
     * 
     * @param dataspace
     *            The dataspace whose name and type information is retrieved.
     */
    public DataspaceContainerContext(AbstractDataspace dataspace)
    {
        this.dataspace = dataspace;
    }

    /**
     * Returns the name of the Fabric Node on which the Dataspace
     * executes.
     * 
     * @return The name of the Fabric Node, or <code>null</code> if the
     *         Dataspace has no moderator.
     */
    @Override
    public String getNodeName()
    {
        // The moderator is fetched twice, so it must not change between the check and the call;
        // its fabric node is assumed non-null.
        return dataspace.getModerator() != null ?
            dataspace.getModerator().getFabricNode().getName() :
            null;
    }

    /**
     * Returns a string identifying the type of dataspace.
     * 
     * @return The type identifier.
     */
    @Override
    public String getComponentType()
    {
        return dataspace.getType();
    }

    /**
     * Returns the name of the Dataspace.
     * 
     * @return The Dataspace name.
     */
    @Override
    public String getComponentName()
    {
        return dataspace.getName();
    }

    /**
     * Returns the Dataspace itself.
     * 
     * @return The Dataspace.
     */
    @Override
    public Object getEntity()
    {
        return dataspace;
    }

    /**
     * The context holds no resources of its own; closing it leaves the dataspace untouched and
     * open.
     */
    @Override
    public void close() throws DataspaceException
    {
    }
}
