package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.advisory.AdvisoryEvent;
import com.alvitra.sef.enums.EventScope;

/** <b>AbstractContainer</b> is a common area for all containers.
 */
public abstract class AbstractContainer extends AbstractRuntimeFactory
{
    protected void onUpdate()
    {
        // Every update persists the whole container through the context.
        getContext().saveContainer();
    }

    /** Default implementation does not route requests and returns null. */
    protected byte[] invokeRoutedRequest(byte[] request, long timeout) 
        throws Exception
    {  
        return null;
    }

    /** Raises system advisory with global scope through the exchange, if the exchange is started.
     * @param advisory system advisory.
     * @throws Exception on error.
     */
    public void raiseAdvisory(AdvisoryEvent advisory) 
        throws Exception
    {
        // The advisory is dropped silently when there is no exchange or it is not started.
        if(getContext().exchange != null && getContext().exchange.isStarted())

            getContext().exchange.raiseSystemAdvisory( advisory, EventScope.GLOBAL, true );
    }

}
