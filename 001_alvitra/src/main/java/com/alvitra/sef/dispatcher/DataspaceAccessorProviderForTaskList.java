/*
 * Hands trigger functions in one task-list run a single shared TSPACE "SCH" accessor, created
 * lazily from the system connection. Each call re-applies the auto-commit setting and returns a
 * proxy that ignores close. The owner of the provider calls commit, rollback and close on the real
 * accessor. close interrupts pending work, closes the accessor and clears the field, so a later
 * request creates a new one.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dataspace.DataspaceComponentException;

import java.lang.reflect.Proxy;

public class DataspaceAccessorProviderForTaskList implements TriggerFunctionContextImpl.DataspaceAccessorProvider
{
	/**
	 * true means auto-commit off, because the setting applied is setAutoCommit(!noAutoCommit).
	 */
	private final boolean noAutoCommit;

	private DataspaceAccessor accessor; 
	
	public DataspaceAccessorProviderForTaskList(boolean isNoAutoCommit) {
		this.noAutoCommit = isNoAutoCommit;
	}
	
	@Override
	public DataspaceAccessor getDataspaceAccessor() throws FabricComponentAccessorException, FabricConnectionException
	{
		// Create only once during one execution of the task list
		// to process shared data during its execution 
		if(accessor == null) {
			accessor = ((AbstractRuntimeContext) RuntimeContext.getInstance()).getSystemConnection().createDataspaceAccessor(null, DataspaceType.TSPACE, "SCH");
		}
		try {
			// Applied on every request, not only when the accessor is created. A failure becomes
			// FabricComponentAccessorException 6151.
			accessor.setAutoCommit(!noAutoCommit);
		} catch (DataspaceComponentException ex) {
			throw new FabricComponentAccessorException(6151, "Set 'autocommit' parameter failed.", ex);
		}
		return notCloseableProxy(accessor); // Restrict from closing. It is closed inside the provider
	}
	
	public void commit() throws DataspaceComponentException {
		// Does nothing when no accessor has been requested yet. rollback behaves the same.
		if(accessor!=null)
			accessor.commit();
	}
	
	public void rollback() throws DataspaceComponentException {
		if(accessor!=null)
			accessor.rollback();
	}
	
	public void close() {
		if(accessor!=null) {
			// The interrupt is sent before close. Any Throwable from it is ignored, so close still
			// runs.
			interrupt();
			accessor.close();
			// Clearing the field lets the next getDataspaceAccessor create a fresh accessor.
			accessor = null;
		}
	}

	private void interrupt() {
		try {
			accessor.invokeInterruptRequest("Interrupt!");
		} catch (final Throwable th)
		{ }
	}
	
	private DataspaceAccessor notCloseableProxy(DataspaceAccessor accessor) {
		// A new proxy is made per call, but it targets the same accessor. Any method named close
		// returns null, and all other calls are forwarded by reflection.
		return (DataspaceAccessor)Proxy.newProxyInstance(DataspaceAccessor.class.getClassLoader(), new Class[]{DataspaceAccessor.class}, (proxy, method, args) -> {
				if(method.getName().equals("close"))
					return null; // Closed by the provider
				else
					return method.invoke(accessor, args);
			});
	}
}
