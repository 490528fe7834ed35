/*
 * Callback for RepositoryStateChangeAdvisory events, whose onEvent may pass fabric event source,
 * unbound event or event exceptions up to its caller.
 */
package com.alvitra.repository.listeners;

import com.alvitra.sdo.advisory.RepositoryStateChangeAdvisory;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricUnboundEventException;

public interface RepositoryStateChangeListener {

	public void onEvent(RepositoryStateChangeAdvisory event)
			throws FabricEventSourceException, FabricUnboundEventException,
			FabricEventException ;

}
