package com.alvitra.sef.service;

import com.alvitra.sef.mf.admin.ExchangeObjectFactory;

/**
 * Factory to create default and fresh copies of ServiceManifest objects.
 * @see com.alvitra.sef.service.ServiceManifest
 * 
 *
 */
public class ServiceManifestFactory extends ExchangeObjectFactory<ServiceManifest> 
{
	/**
	 * Flag which is set when ServiceManifest Object has been created
	 */
	private static boolean isCreated = false;
	
	/**
	 * @see com.alvitra.sef.mf.admin.ExchangeObjectFactory#createDefaultObject()
	 */
	@Override
	protected ServiceManifest createDefaultObject() {
		return new ServiceManifest();
	}
	
	/**
	 * @see com.alvitra.sef.mf.admin.ExchangeObjectFactory#getObjectClass()
	 */
	@Override
	protected Class<?> getObjectClass() {
		return ServiceManifest.class;
	}
	
	/**
	 * @see com.alvitra.sef.mf.admin.ExchangeObjectFactory#getObjectName()
	 */
	@Override
	protected String getObjectName() {
		return ServiceManifest.class.getSimpleName();
	}
	
	/**
	 * @see com.alvitra.sef.mf.admin.ExchangeObjectFactory#getObjectNamespace()
	 */
	@Override
	protected String getObjectNamespace() {
		// The namespace and simple class name together locate the manifest object kept by the base
		// factory.
		return "/sys/service/";
	}
	
	/**
	 * @see com.alvitra.sef.mf.admin.ExchangeObjectFactory#isCreated()
	 */
	@Override
	protected boolean isCreated() {
		return isCreated;
	}

	/**
	 * @see com.alvitra.sef.mf.admin.ExchangeObjectFactory#setCreated(boolean)
	 */
	@Override
	protected void setCreated(boolean bool) {
		// The flag is static, so it is shared by every factory instance and records creation once
		// per class loader.
		isCreated = bool;
	}	
}
