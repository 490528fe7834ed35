/*
 * Callback for artifact state change advisories, whose onEvent may throw fabric event source,
 * unbound event or event exceptions to its caller.
 */
package com.alvitra.repository.listeners;

import com.alvitra.sdo.advisory.RepositoryArtifactStateChangeAdvisory;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricUnboundEventException;

public interface RepositoryArtifactChangeListener {

	void onEvent(RepositoryArtifactStateChangeAdvisory event)
			throws FabricEventSourceException, FabricUnboundEventException,
			FabricEventException;

}
