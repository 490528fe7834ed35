package com.alvitra.sef.dispatcher;

/**
 * Common contract of SL request wrappers: each carries the timeout of the server-side operation.
 */
public interface SLWrapper {

	/**
	 * @return timeout of underlying SL server operation.
	 */
	long getOperationTimeout();
	
}
