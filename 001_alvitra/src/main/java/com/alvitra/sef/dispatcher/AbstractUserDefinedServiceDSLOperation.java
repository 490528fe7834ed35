/*
 * Runs a user-defined DSL operation against a service context and returns the subclass's response.
 * If the context has a service pool, the call goes through the pool and doInvoke receives the
 * pooled service as its object. If there is no pool, doInvoke is called directly with a null
 * object. Both paths wrap the call in SLOperationLogger.invokeWithLoggerWrap for the session.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;

public abstract class AbstractUserDefinedServiceDSLOperation<T> extends AbstractDSLOperation<ServiceContext> {

	@Override
	public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
		// callable must be a ServiceContextImpl here, or the cast throws ClassCastException.
		ServiceContextImpl contextImpl = (ServiceContextImpl) callable;
		if (contextImpl.getServicePool() != null) {
			return contextImpl.<SLResponse, Throwable>getServicePool().invokeForDsl(service -> {
				return SLOperationLogger.invokeWithLoggerWrap(session, () -> {
					return doInvoke((ServiceContext) callable, definition, session, timeout, (T) service);
				}, true);
			});
		}
		else {
			return SLOperationLogger.invokeWithLoggerWrap(session, () -> {
				return doInvoke((ServiceContext) callable, definition, session, timeout, null);
			}, true);
		}
	}

	@Override
	protected void doRaiseSLMessage(SLMessage message) {
		AbstractOperation.raiseSLMessage(message);
	}

	/**
	 * object is the pooled service, or null when the context has no pool.
	 */
	protected abstract SLResponse doInvoke(ServiceContext callable, SLStatement definition, MFSession session, long timeout, T object) throws Throwable;

}
