/*
 * Keeps a bounded pool of dataspace accessors, creating each new one through a
 * SimpleDataspaceAccessorsPool and closing removed ones through that same object. start must run
 * before get or release, since it builds the ObjectsPool and, when expirationTimeout is positive,
 * a daemon worker that calls removeExpired on it. get waits up to 60 seconds for an accessor,
 * replaces one that reports closed or fails its check, and turns any failure into a DaoException.
 * stop halts the cleaner first and then the pool.
 */
package com.alvitra.sef.network.http.server.authentication.runtime;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.lib.concurrent.worker.MonitorDaemonWorker;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.DaoException;
import com.alvitra.sef.pool.ObjectsPool;
import com.alvitra.sef.pool.ObjectsPoolImpl;
import com.alvitra.sef.pool.PoolObjectsCreator;

import java.util.concurrent.TimeUnit;

public class DataspaceAccessorsPoolImpl implements DataspaceAccessorsPool {
	private String name;
	private int maxPoolSize;
	/**
	 * Given in seconds: doExecute multiplies it by 1000 before calling removeExpired, and a value
	 * of zero or below means no cleaner is started.
	 */
	private int expirationTimeout;
	private ObjectsPool<DataspaceAccessor> objectsPool;
	private DataspaceAccessorsPool simpleDataspaceAccessorsPool;
	private MonitorDaemonWorker expirationCleaner;
	
	public DataspaceAccessorsPoolImpl(String name, int maxPoolSize, int expirationTimeout) {
		this.name = name;
		this.maxPoolSize = maxPoolSize;
		this.expirationTimeout = expirationTimeout;
		this.simpleDataspaceAccessorsPool = new SimpleDataspaceAccessorsPool();
	}
	
	@Override
	public void start() {
		PoolObjectsCreator<DataspaceAccessor> poolObjectsCreator = new PoolObjectsCreator<DataspaceAccessor>() {
			@Override
			public String getName() {			
				// Owner name and full name both return name, so a pool named "auth" yields
				// "auth-accessor-auth".
				return getOwnerComponentName() + "-" + getObjectType() + "-" + getComponentFullName();
			}

			@Override
			public String getOwnerComponentName() {
				return name;
			}

			@Override
			public String getObjectType() {
				return "accessor";
			}

			@Override
			public String getComponentFullName() {
				return name;
			}

			@Override
			public DataspaceAccessor createNewObject() throws Exception {
				// Each pooled object is a freshly created accessor, and closeObject closes it
				// again, so the pool controls how many accessors exist.
				return simpleDataspaceAccessorsPool.get();
			}

			@Override
			public void closeObject(DataspaceAccessor object) {
				simpleDataspaceAccessorsPool.release(object);
			}				
		};
		objectsPool = new ObjectsPoolImpl<DataspaceAccessor>(maxPoolSize, poolObjectsCreator);				
		objectsPool.start();
		
		if (expirationTimeout > 0) {
			try {
				expirationCleaner = new MonitorDaemonWorker(
					"EXCH:DataspaceAccessorsPool." + name + ".Expired.Cleaner",
					"Cleans expired accessors.",
					60 * 1000L
					) {
					@Override
					protected void doExecute() throws FabricException,	InterruptedException {
						if (objectsPool.getCurrentPoolSize() > 0) {
							Trace.logDebug(
									this, 
									"{}: removing expired. Pool size: {}, available size: {}.", 
									DataspaceAccessorsPoolImpl.this.name, 
									objectsPool.getCurrentPoolSize(), 
									objectsPool.getAvailableObjectsCount()
									);
						}
						
						// The timeout is converted to milliseconds, so 300 becomes 300000.
						objectsPool.removeExpired(expirationTimeout * 1000);
					}
				};
			}
			catch(FabricException exception) {
				// The checked FabricException is rethrown as the unchecked DaoException so that
				// start keeps its signature free of checked exceptions.
				throw new DaoException("Failed to create expired cleaner.");
			}
			
			expirationCleaner.start();
		}		
	}

	@Override
	public void stop() {
		// Null checks let stop run before start, or after a start that created no cleaner.
		if (expirationCleaner != null) {
			expirationCleaner.stop();
		}
		
		if (objectsPool != null) {
			objectsPool.stop();
		}
	}

	@Override
	public DataspaceAccessor get() throws InterruptedException {
		try {			
			DataspaceAccessor accessor = objectsPool.get(60, TimeUnit.SECONDS);
			
			try {
				// isClosed itself may throw, and that case goes to the catch below, which treats
				// the accessor as broken.
				if (!accessor.isClosed()) {
					return accessor;
				}
				
				Trace.logInfo(this, "WARNING: Accessor {} in accessors pool is closed. Close it and create the new one.", accessor.getName());
				// Removing the dead accessor frees its slot, so the next get can create a
				// replacement.
				objectsPool.releaseAndRemove(accessor);
			}
			catch(Throwable e) {
				Trace.logInfo(this, "WARNING: Accessor {} in accessors pool is not working. Close it and create the new one. " + Utils.formatExceptionWithUnrepeatedCauses(e), accessor.getName());
				
				if (Trace.isDebugEnabled(this.getClass())) {
					Trace.logException(this, e, true);
				}
				
				objectsPool.releaseAndRemove(accessor);
			}
			
			// Only one retry is made, and the replacement is returned without a closed check.
			return objectsPool.get(60, TimeUnit.SECONDS);
		}
		catch(Throwable exception) {
			// Catching Throwable also catches InterruptedException, so an interrupted wait reaches
			// callers as a DaoException.
			throw new DaoException("Failed to get accessor from pool.", exception);
		}
	}

	@Override
	public void release(DataspaceAccessor dataspaceAccessor) {
		objectsPool.release(dataspaceAccessor);		
	}

}
