/*
 * Receives repository artifact state-change advisories and hands them to the shared handling in
 * AbstractChangeListener. Attaching a dispatcher also binds a system producer for the
 * artifact-change advisory subject, and destroy later drops the dispatcher reference.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.repository.listeners.RepositoryArtifactChangeListener;
import com.alvitra.sdo.advisory.RepositoryArtifactStateChangeAdvisory;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricUnboundEventException;

public class RepositoryArtifactChangeListenerImpl extends AbstractChangeListener implements RepositoryArtifactChangeListener
{
    //============================================================================	
    RepositoryArtifactChangeListenerImpl()
    {
    }
    
    //============================================================================	
    @Override
    void setDispatcher(FabricEventDispatcherImpl dispatcher) throws FabricEventDispatcherException 
    {
    	super.setDispatcher(dispatcher);
    	// Called on the argument after the superclass step, so if binding throws, setDispatcher
    	// exits with that step already done.
    	dispatcher.bindProducerForSystem("advisory.repository.ArtifactChange");
    }

    //============================================================================	
    void destroy()
    {
    	// Clears only the inherited reference; nothing here undoes the producer binding made in
    	// setDispatcher.
    	dispatcher = null;
    }
    
    //============================================================================	
	@Override
	public void onEvent(RepositoryArtifactStateChangeAdvisory event) throws FabricEventSourceException, FabricUnboundEventException, FabricEventException
	{
		// Overrides only to accept the concrete advisory type that
		// RepositoryArtifactChangeListener requires.
		super.onEvent(event);
	}
}
