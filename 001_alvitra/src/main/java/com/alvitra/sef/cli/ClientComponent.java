package com.alvitra.sef.cli;

import com.alvitra.Logger;
import com.alvitra.sef.FabricComponent;

/******************************************************************************
 * Represents a client component in the Alvitra Extensibility Fabric that
 * provides access to its associated logger.
 *****************************************************************************/
public interface ClientComponent
    extends FabricComponent
{
    
    /**************************************************************************
     * Returns <code>Logger</code> instance associated with this component.
     *
     * @return Logger instance associated
     * @see com.alvitra.Logger
     *************************************************************************/
    Logger getLogger();
}
