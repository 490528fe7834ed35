/*
 * Datagram prototype factory bound to a client context. Most overrides just delegate to the base
 * class. Registering a prototype does nothing, and every prototype is reported as global. Removal
 * first checks the prototype and then removes it, never as a sysplex action.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.ClientContextRuntimeException;
import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.types.Prototype;
import com.alvitra.sdo.AbstractDatagramPrototypeFactory;
import com.alvitra.sdo.IAbstractDatagramFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.mf.admin.FabricContext;

class ClientDatagramPrototypeFactory extends AbstractDatagramPrototypeFactory {

	/**
	 * Kept as the concrete client type so getContext can return it; the constructor also passes
	 * the same object to the base class.
	 */
	private AbstractClientContext context = null;

	ClientDatagramPrototypeFactory(AbstractClientContext context) throws ClientContextRuntimeException {
		super(context);
		this.context = context;
	}

	@Override
	protected FabricContext getContext() {
		return context;
	}

	@Override
	protected void addSystemPrototypes(IAbstractDatagramFactory factory) throws DatagramFactoryException {
		super.addSystemPrototypes(factory);
	}

	@Override
	protected void doAddEventPrototype(Prototype prototype, ImmutableEventDatagram datagram, boolean replace) throws DatagramFactoryException {
		super.doAddEventPrototype(prototype, datagram, replace);
	}

	@Override
	protected void doRemovePrototype(String className, boolean force, boolean notifyRemovalInstance) throws DatagramFactoryException {
		super.doRemovePrototype(className, force, notifyRemovalInstance);
	}

	/**
	 * Synchronized so the check and the removal run as one step on this factory. The
	 * inSysplexAction argument is ignored, and false is passed both to checkOnRemove and to the
	 * base removal.
	 */
	@Override
	protected synchronized void doRemovePrototypeCore(IAbstractDatagramFactory factory, String id, boolean force, boolean inSysplexAction) throws DatagramFactoryException {
		checkOnRemove(id, force, false);
		super.doRemovePrototypeCore(factory, id, force, false);
	}

	@Override
	protected void doRegisterPrototype(IAbstractDatagramFactory datagramFactory, Prototype prototype, ImmutableEventDatagram datagram) throws DatagramFactoryException {
	}

	@Override
	protected Pair<Prototype, ImmutableEventDatagram> getPrototype(String className) throws DatagramFactoryException {
		return super.getPrototype(className);
	}

	@Override
	public boolean isPrototypeGlobal(String id) {
		return true;
	}

}
