/*
 * Extends the base rule parameter resolver so that a macro it cannot resolve can still be matched
 * against the service event rule's own fields. resolve first defers to the base class. Only when
 * that throws does it compare the macro type and parameter against each wrapper macro in turn,
 * calling the matching abstract hook, which subclasses implement to supply the value.
 */
package com.alvitra.sef.network.http.server.apicustomizer.eventfabric;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleParametersResolver;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;
import com.alvitra.sef.network.http.server.apicustomizer.UriBuilder;

import java.util.Map;

public abstract class AbstractServiceEventRuleParametersResolver extends AbstractRuleParametersResolver {
	/**
	 * Kept with the service event wrapper type so that getWrapper can return it and resolve can
	 * reach its macro getters.
	 */
	private AbstractServiceEventRuleWrapper<?> wrapper;
	
	public AbstractServiceEventRuleParametersResolver(AbstractServiceEventRuleWrapper<?> wrapper) {
		super(wrapper);
		this.wrapper = wrapper;
	}
	
	@Override
	public AbstractServiceEventRuleWrapper<?> getWrapper() {
		return wrapper;
	}
	
	@Override
	public String resolve(ParameterMacros.ParameterMacrosType macrosType, String param) throws APICustomizerException {
		// The base exception is kept so that, when no service event macro matches either, the
		// caller gets the base resolver's error unchanged.
		APICustomizerException resolveException;
		try {
			return super.resolve(macrosType, param);
		} catch (APICustomizerException exception) {
			resolveException = exception;
		}
		
		// Checked in a fixed order and the first match wins, so if two fields share a macro, the
		// one earlier in this list is resolved.
		if (UriBuilder.isThisMacros(macrosType, param, wrapper.getCorrelationIdMacros())) {
			// The hook receives the macro's parameter name, not the rule field's name.
			return onGetCorrelationId(wrapper.getCorrelationIdMacros().getParameterName());
		}
		if (UriBuilder.isThisMacros(macrosType, param, wrapper.getDataContentAsMacros())) {
			return onGetDataContent(wrapper.getDataContentAsMacros().getParameterName());
		}
		if (UriBuilder.isThisMacros(macrosType, param, wrapper.getDurableMacros())) {
			return onGetDurable(wrapper.getDurableMacros().getParameterName());
		}
		if (UriBuilder.isThisMacros(macrosType, param, wrapper.getEventGroupIdMacros())) {
			return onGetEventGroupId(wrapper.getEventGroupIdMacros().getParameterName());
		}
		if (UriBuilder.isThisMacros(macrosType, param, wrapper.getEventIdMacros())) {
			return onGetEventId(wrapper.getEventIdMacros().getParameterName());
		}
		if (UriBuilder.isThisMacros(macrosType, param, wrapper.getEventKeyMacros())) {
			return onGetEventKey(wrapper.getEventKeyMacros().getParameterName());
		}
		if (UriBuilder.isThisMacros(macrosType, param, wrapper.getLoadBalanceMacros())) {
			return onGetLoadBalance(wrapper.getLoadBalanceMacros().getParameterName());
		}
		if (UriBuilder.isThisMacros(macrosType, param, wrapper.getTimeoutMacros())) {
			return onGetTimeout(wrapper.getTimeoutMacros().getParameterName());
		}
		
		if (wrapper.getEventPropertiesMacros() != null) {
			for (Map.Entry<String, ParameterMacros> pair : wrapper.getEventPropertiesMacros().entrySet()) {
				if (UriBuilder.isThisMacros(macrosType, param, pair.getValue())) {
					// Event property hooks get the property's map key instead of a parameter name.
					return onGetEventProperty(pair.getKey());
				}
			}
		}
		throw resolveException;
	}
	
	protected abstract String onGetCorrelationId(String parameterName);

	protected abstract String onGetDataContent(String parameterName);

	protected abstract String onGetDurable(String parameterName);

	protected abstract String onGetEventGroupId(String parameterName);

	protected abstract String onGetEventId(String parameterName);

	protected abstract String onGetEventKey(String parameterName);

	protected abstract String onGetLoadBalance(String parameterName);

	protected abstract String onGetTimeout(String parameterName);

	protected abstract String onGetEventProperty(String parameterName);
	
	
}
