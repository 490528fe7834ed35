/*
 * Pools nothing: each get builds a new AbstractSystemStore helper and asks it for an accessor,
 * release closes the given accessor, and start and stop do nothing. DataspaceAccessorsPoolImpl
 * uses this class to create and close its pooled objects.
 */
package com.alvitra.sef.network.http.server.authentication.runtime;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.sef.dispatcher.AbstractSystemStore;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.DaoException;

public class SimpleDataspaceAccessorsPool implements DataspaceAccessorsPool {
	
	static class SimpleDataspaceAccessorsPoolUtil extends AbstractSystemStore {
		protected SimpleDataspaceAccessorsPoolUtil() throws Exception {
			super();
		}
		
		public DataspaceAccessor createAccessor() throws Exception  {
			// Reuses the inherited accessor field when the store already has one; otherwise
			// doCreateAccessor(null) builds a new one.
			if (accessor != null) {
				return accessor;
			}						
			
			return doCreateAccessor(null);
		}
	}
	
	@Override
	public void start() {			
		
	}

	@Override
	public void stop() {
		
	}

	@Override
	public DataspaceAccessor get() {
		try {
			return new SimpleDataspaceAccessorsPoolUtil().createAccessor();
		}
		catch(Exception exception) {
			// Creation failures become the unchecked DaoException, which
			// DataspaceAccessorsPoolImpl then sees from createNewObject.
			throw new DaoException("Failed to create accessor.", exception);
		}		
	}

	@Override
	public void release(DataspaceAccessor dataspaceAccessor) {
		dataspaceAccessor.close();
	}

}
