package com.alvitra.slex;

/**
 * Interface class used by all components that operate as a context for fabric
 * structure.
 */

public interface MFContext
{
    /**
     * Returns the node name associated with the context
     */

    String getNodeName();

    /**
     * Returns the component type associated with the MFContext
     */
    String getComponentType();

    /**
     * Returns the component name associated with the MFContext
     */
    String getComponentName();

    /**
     * Gets MFContext entity.
     */
    Object getEntity();

    /**
     * Closes the context
     * 
     * @throws Exception
     */
    void close() throws Exception;
}
