package com.alvitra.sef.advisories;

import com.alvitra.sdo.advisory.StateAdvisory;

import java.util.List;

/******************************************************************************
 * StateAdvisoryFactory is an interface that represents components that
 * create State Advisories and list the names of the advisories they define.
 *
 * @see com.alvitra.sdo.advisory.StateAdvisory
 *****************************************************************************/
public interface StateAdvisoryFactory
{
    /**************************************************************************
     * Creates a StateAdvisory of the given name.
     *
     * @param advisoryName is the logical name of the advisory
     * @return StateAdvisory instance
     * @throws AdvisoriesFactoryException if unable to create advisory
     *************************************************************************/
    StateAdvisory createAdvisory(String advisoryName)
        throws AdvisoriesFactoryException;


    /**************************************************************************
     * Returns the logical names of all available state advisories.
     *
     * @return list of logical names
     *************************************************************************/
    List<String> listAdvisoryNames();

}
