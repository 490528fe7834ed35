/*
 * Base for a directory table whose changes are routed through the runtime exchange. Callers pass
 * one of the cached Method handles for the abstract do-methods, plus its arguments, to update,
 * which hands them to the context's exchange. The context is set by init and must be in place
 * before update is called.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.discovery.DirectoryTable;
import com.alvitra.sef.discovery.DiscoveryLink;
import com.alvitra.sef.discovery.DiscoveryModuleException;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.sef.moderator.FabricNodeRole;

import java.lang.reflect.Method;

public abstract class AbstractDirectoryTable {

	/**
	 * Transient, so it is null after deserialization until init runs again.
	 */
	protected transient AbstractRuntimeContext context;

	protected static final Method REPLACE_METHOD;

	protected static final Method ADD_LINK_METHOD;

	protected static final Method REMOVE_LINK_METHOD;

	protected static final Method ADD_NODE_METHOD;

	protected static final Method REMOVE_NODE_METHOD;

	static {
		try {
			REPLACE_METHOD = AbstractDirectoryTable.class.getDeclaredMethod("doReplace", DirectoryTable.class);
			REPLACE_METHOD.setAccessible(true);

			ADD_LINK_METHOD = AbstractDirectoryTable.class.getDeclaredMethod("doAddLink", String.class,
					FabricNodeRole.class, DiscoveryLink.class);
			ADD_LINK_METHOD.setAccessible(true);

			REMOVE_LINK_METHOD = AbstractDirectoryTable.class.getDeclaredMethod("doRemoveLink", String.class,
					DiscoveryLink.class);
			REMOVE_LINK_METHOD.setAccessible(true);

			ADD_NODE_METHOD = AbstractDirectoryTable.class.getDeclaredMethod("doAddNode", String.class,
					FabricNodeRole.class);
			ADD_NODE_METHOD.setAccessible(true);

			REMOVE_NODE_METHOD = AbstractDirectoryTable.class.getDeclaredMethod("doRemoveNode", String.class);
			REMOVE_NODE_METHOD.setAccessible(true);
		} catch (Exception ex) {
			throw new RuntimeException("Initialization of DirectoryTable failed.");
		}
	}

	protected AbstractDirectoryTable() {

	}

	protected void init(FabricContext context) {
		this.context = (AbstractRuntimeContext) context;
	}

	protected abstract boolean merge(DirectoryTable directoryTable);

	protected abstract boolean doReplace(DirectoryTable directoryTable) throws DiscoveryModuleException;

	protected abstract boolean doAddLink(String networkName, FabricNodeRole nodeRole, DiscoveryLink discoveryLink)
			throws DiscoveryModuleException;

	protected abstract boolean doRemoveLink(String networkName, DiscoveryLink discoveryLink)
			throws DiscoveryModuleException;

	protected abstract boolean doAddNode(String name, FabricNodeRole nodeRole) throws DiscoveryModuleException;

	protected abstract boolean doRemoveNode(String name) throws DiscoveryModuleException;

	/**
	 * Does not apply the change itself; the exchange receives this table, the method handle and
	 * the arguments.
	 */
	protected void update(Method method, Object... parameters) throws DiscoveryModuleException {
		context.exchange.updateDirectoryTable(this, method, parameters);
	}

}
