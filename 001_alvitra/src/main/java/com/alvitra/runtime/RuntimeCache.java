/*
 * Subclass of TFCache whose overrides of open, init, close and destroy each add synchronized on
 * the cache instance and then delegate to the superclass unchanged. As a result, these four
 * lifecycle calls never overlap on one cache instance.
 */
package com.alvitra.runtime;

import com.alvitra.lib.loader.PackageLoaderRegistry;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.cache.TFCache;
import com.alvitra.repository.cache.TFCacheException;
import com.alvitra.sdo.sys.SysId;

/**
 * Runtime Application Context cache.
 */
class RuntimeCache 
	extends TFCache
{

	protected RuntimeCache(String rootLocation, PackageLoaderRegistry pluginRegistry, XSerializerFactory xSerializerFactory)
	{
		super(rootLocation, pluginRegistry, xSerializerFactory);
	}

	
	@Override
	public synchronized void open(SysId programId, boolean isReadOnly, boolean isUseUnknownUserForCorruptedOwnersTable) 
		throws TFCacheException, com.alvitra.repository.cache.IllegalStateException
	{	
		// While open holds the lock, a close or destroy from another thread waits until open
		// returns.
		super.open(programId, isReadOnly, isUseUnknownUserForCorruptedOwnersTable);
	}

	
	@Override
	public synchronized void init() 
		throws TFCacheException, com.alvitra.repository.cache.IllegalStateException 
	{
		super.init();
	}

	
	@Override
	public synchronized void close() 
		throws com.alvitra.repository.cache.IllegalStateException
	{
		super.close();
	}


	@Override
	public synchronized void destroy() 
		throws TFCacheException, com.alvitra.repository.cache.IllegalStateException 
	{
		super.destroy();
	}
	
	
}
