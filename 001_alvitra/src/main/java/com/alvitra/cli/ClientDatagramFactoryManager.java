/*
 * After the superclass setup, the client-side datagram factory manager registers its factories and
 * binds each one to the context's XML, Java and JSON serializers. A failure in either step is
 * rethrown as ClientContextRuntimeException, so construction either finishes with every factory
 * wired or fails.
 */
package com.alvitra.cli;

import com.alvitra.sdo.AbstractDatagramFactoryManager;
import com.alvitra.sdo.AbstractDatagramPrototypeFactory;
import com.alvitra.sdo.IAbstractDatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactory;

class ClientDatagramFactoryManager extends AbstractDatagramFactoryManager
{

	ClientDatagramFactoryManager(ClientContext clientContext, AbstractDatagramPrototypeFactory datagramPrototypeFactory) throws ClientContextRuntimeException
	{
		super(clientContext, datagramPrototypeFactory);
		
		try {
			addFactories();
		} catch (Exception e) {
			throw new ClientContextRuntimeException(e);
		}

		// A factory that does not implement IAbstractDatagramFactory fails its cast inside the try
		// block and surfaces as the wrapped exception. The serializer factories and serializers
		// are fetched from the context again for each factory.
		for (DatagramFactory factory : getFactories()) {
			try {
				((IAbstractDatagramFactory) factory).initSerializer(
						clientContext.getXSerializerFactory(),
						clientContext.getXSerializer().getName());
				((IAbstractDatagramFactory) factory).initSerializer(
						clientContext.getJSerializerFactory(),
						clientContext.getJSerializer().getName());
				((IAbstractDatagramFactory) factory).initSerializer(
						clientContext.getJSONSerializerFactory(),
						clientContext.getJSONSerializer().getName());
			} catch (Exception e) {
				throw new ClientContextRuntimeException("Initialization of system serializers failed.", e);
			}
		}

		logDebug("Datagram Factory Manager initialized.");
	}
}
