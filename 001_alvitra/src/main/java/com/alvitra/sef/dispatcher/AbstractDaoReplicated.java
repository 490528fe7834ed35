/*
 * Base for DAOs that send a method call to the ApiKey application as a replication request through
 * the runtime exchange. The request carries the target, the method name and the arguments, and a
 * failed send is logged rather than thrown.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;

/**
 * Simplifies DAO replication by sending out replication requests.
 */
public abstract class AbstractDaoReplicated {

	private RuntimeContext context;

	protected AbstractDaoReplicated(RuntimeContext context) {
		this.context = context;
	}

	protected void invokeReplication(AbstractApiKeyManager.Target target, String methodName, Object... parameters) {
		Trace.logDebug(this, "Sending replication request for '" + target + "', method name '" + methodName + "'.");

		AbstractApiKeyManager.ApiKeyReplicationRequestData data = new AbstractApiKeyManager.ApiKeyReplicationRequestData();

		data.target = target;
		data.methodName = methodName;
		data.parameters = parameters;

		// Failures are logged and swallowed, so the caller's local change stands even when
		// replication could not be sent.
		try {
			context.exchange.invokeApiKeyReplicationRequest(data);
		} catch (Exception e) {
			Trace.logError(this, "Failed to send replication request to ApiKey application.");
			Trace.logException(this, e, true);
		}
	}
}
