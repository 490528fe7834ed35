/*
 * Lets a caller match a queue rule and fill in its queue name, selector and object macros from the
 * caller's own values.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;
import com.alvitra.sef.network.http.server.apicustomizer.UriBuilder;

/**
 * Implements parameters resolver for {@link com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceQueueRuleWrapper}.
 * Queue name, selector and object macros not resolved by the base resolver are resolved through the abstract callbacks.
 */
public abstract class DataspaceQueueRuleParametersResolver extends AbstractDataspaceRuleParametersResolver
{
	private DataspaceQueueRuleWrapper wrapper;

	public DataspaceQueueRuleParametersResolver(DataspaceQueueRuleWrapper wrapper)
	{
		super(wrapper);
		this.wrapper = wrapper;
	}

	@Override
	public boolean accepts()
	{
		// A literal queue name must equal what onGetQueueName returns for that macros' parameter
		// name; a literal "orders" accepts only when the callback returns "orders", and a queue
		// name taken from a macro accepts any queue.
		return super.accepts() && (!wrapper.getQueueNameMacros().isAsValue() || wrapper.getQueueNameMacros().getValue()
				.equals(onGetQueueName(wrapper.getQueueNameMacros().getParameterName())));
	}

	@Override
	public String resolve(ParameterMacros.ParameterMacrosType type, String name) throws APICustomizerException
	{
		try
		{
			return super.resolve(type, name);
		}
		catch (APICustomizerException exception)
		{
			// Fallback order after the base resolver fails: queue name, then selector, then
			// object. Each callback receives the matched macros' parameter name, and an unmatched
			// macro rethrows the base exception.
			if (UriBuilder.isThisMacros(type, name, wrapper.getQueueNameMacros()))
				return onGetQueueName(wrapper.getQueueNameMacros().getParameterName());

			if (UriBuilder.isThisMacros(type, name, wrapper.getSelectorMacros()))
				return onGetSelector(wrapper.getSelectorMacros().getParameterName());

			if (UriBuilder.isThisMacros(type, name, wrapper.getObjectMacros()))
				return onGetObject(wrapper.getObjectMacros().getParameterName());

			throw exception;
		}
	}

	/**
	 * Callbacks that supply the caller's values for the queue macros, each keyed by the macros'
	 * parameter name.
	 */
	protected abstract String onGetQueueName(String queueName);
	protected abstract String onGetSelector(String selectorName);
	protected abstract String onGetObject(String objectName);
}
