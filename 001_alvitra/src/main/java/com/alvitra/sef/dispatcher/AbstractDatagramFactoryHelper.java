/*
 * Helpers for event prototypes. One method writes an event prototype back into the repository
 * under a full prototype's model and instance name. Another imports a missing prototype over a
 * remote client connection and then resolves it through the subclass lookup.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.types.Prototype;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.FabricComponent;

public abstract class AbstractDatagramFactoryHelper extends AbstractFabricContextFactory {

	protected void updateEventPrototype(Prototype fullPrototype, ImmutableEventDatagram eventPrototype) throws RepositoryException {
		((AbstractRuntimeContext)getContext()).getRepositoryContext().updateObject(fullPrototype.getModelName(), fullPrototype.getInstanceName(), eventPrototype);
	}

	/**
	 * @param eventId event Id
	 * @return found prototype or null
	 */
	protected Prototype importPrototype(String eventId) {

		// Only client contexts have remote connections; any other context returns null without
		// trying an import.
		if (context instanceof AbstractClientContext) {
			AbstractClientContext abstractClientContext = (AbstractClientContext) context;

			for (FabricComponent fabricComponent : abstractClientContext.getComponents()) {

				if (fabricComponent instanceof RemoteClientComponent) {

					RemoteClientComponent clientComponent = (RemoteClientComponent) fabricComponent;
					RemoteFabricConnection connection = clientComponent.connection;

					try {
						connection.importEventPrototype(eventId);

						// Returns whatever the lookup yields, even null, as soon as one connection
						// imports without exception; a failing connection is logged and the next
						// remote client component is tried.
						return doLookupPrototype(eventId);
					} catch (Exception ex) {
						Trace.logException(this, ex, true);
						Trace.logError(this, "Importing event prototype [" + eventId + "] failed.");
					}
				}
			}
		}
		return null;
	}

	/**
	 * @param eventId event Id
	 * @return found prototype or null
	 */
	protected abstract Prototype doLookupPrototype(String eventId);
}
