/*
 * Receives repository state-change advisories and hands them to the shared handling in
 * AbstractChangeListener. Attaching a dispatcher also binds a system producer for the repository
 * state-change advisory subject, and destroy later drops the dispatcher reference.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.repository.listeners.RepositoryStateChangeListener;
import com.alvitra.sdo.advisory.RepositoryStateChangeAdvisory;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricUnboundEventException;

public class RepositoryStateChangeListenerImpl extends AbstractChangeListener implements RepositoryStateChangeListener
{
    //============================================================================	
    RepositoryStateChangeListenerImpl()
    {
    }

    //============================================================================	
    @Override
    void setDispatcher(FabricEventDispatcherImpl dispatcher) throws FabricEventDispatcherException 
    {
    	super.setDispatcher(dispatcher);
    	// Uses the argument after the superclass step, so an exception from binding leaves that
    	// step already done.
    	dispatcher.bindProducerForSystem("advisory.repository.StateChange");
    }

    //============================================================================	
    void destroy()
    {
    	// Clears only the inherited reference; the producer bound in setDispatcher is left as it
    	// is here.
    	dispatcher = null;
    }
    
    //============================================================================	
    @Override
	public void onEvent(RepositoryStateChangeAdvisory event) throws FabricEventSourceException, FabricUnboundEventException, FabricEventException
	{
		// Overrides only to narrow the parameter to the advisory type that
		// RepositoryStateChangeListener declares.
		super.onEvent(event);
	}
}
