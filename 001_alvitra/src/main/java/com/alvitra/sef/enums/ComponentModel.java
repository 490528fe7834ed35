package com.alvitra.sef.enums;

/** 
 * Enumeration listing all possible models of components.
 */

public enum ComponentModel {

    /**
     * Component not bound to any context.
     */
    CTX_UNBOUND, 

    CTX_RUNTIME,

	CTX_CLIENT,
	
	REMOTE_CLIENT,

	CTX_DATASPACE,
	
	REMOTE_DATASPACE,
	
	CTX_SERVICE,
	
	REMOTE_SERVICE,
	
	CTX_REPOSITORY,
	
	REMOTE_REPOSITORY,
	
	/**
	 * Connection created by a context factory.
	 */
	CTX_FACTORY_CONNECTION 
	
}
