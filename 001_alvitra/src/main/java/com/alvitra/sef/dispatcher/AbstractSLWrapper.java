/*
 * Data object base for SL wrappers that carries an operation timeout, which is zero when the
 * no-argument constructor is used.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.CloneableDataObject;

abstract class AbstractSLWrapper extends CloneableDataObject implements SLWrapper
{
	private long operationTimeout;


	AbstractSLWrapper()
	{ }

	AbstractSLWrapper(long timeout)
	{
		operationTimeout = timeout;
	}

	@Override
	public long getOperationTimeout()
	{
		return operationTimeout;
	}
}
