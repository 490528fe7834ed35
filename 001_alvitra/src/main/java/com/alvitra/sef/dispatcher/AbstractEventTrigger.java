package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.EventTrigger;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.IllegalTriggerStateException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.TriggerActionTime;
import com.alvitra.sef.evtrigger.function.TriggerFunctionDisableException;
import com.alvitra.sef.evtrigger.function.TriggerFunctionException;
import com.alvitra.sef.evtrigger.function.TriggerFunctionInvalidateException;
import com.alvitra.sef.evtrigger.function.TriggerScript;

import java.util.List;

/**
 * Base class for event trigger implementation, that includes trigger script providing handling of events.
 * At initialization (init) the trigger is parsed, compiled and validated against the component.
 * At enabling the trigger (enable) the trigger event ids are bound at the component.
 */
public abstract class AbstractEventTrigger implements EventTrigger, FabricEventListener
{
	protected EventTriggerState state = EventTriggerState.NOT_INITIALIZED;
	protected String lastError;
	protected Exception lastErrorException;
	protected transient AbstractFabricComponent component;
	protected transient TriggerScript triggerScript;
	protected transient SinkEventFlowImpl eventFlow;
	
	/**
	 * Negative value is the default passed to script execution; set through setExecutionWindowMs.
	 */
	private long executionWindowMs = -1;
	private TriggerFunctionContextImpl.DataspaceAccessorProvider dataspaceAccessorProvider;

	protected AbstractEventTrigger(AbstractFabricComponent component)
	{
		this.component = component;
	}
	
	/**
	 * Initialize trigger from trigger definition. Parse and compile the script, validate and get the event trigger ready.
	 * Trigger will be invalidated, if any problems appear; exceptions are not thrown out.
	 * Further call should be to enable().
	 * @param triggerDefinition trigger definition object.
	 * @param context the current runtime context.
	 */
	public void init(EventTriggerDefinition triggerDefinition, RuntimeContext context)
	{
		logDebug("Initializing event trigger '" + triggerDefinition.getName() + "'...");
		initInternal(triggerDefinition, null, context);
	}

	/**
	 * Initialize trigger from script object. Trigger will be invalidated, if any problems appear; exceptions are not thrown out.
	 * Further call should be to enable().
	 * @param tscript parsed trigger script.
	 * @param context runtime context.
	 */
	public void init(TriggerScript tscript, RuntimeContext context)
	{
		logDebug("Initializing event trigger '" + tscript.getDefinition().getName() + "' from script...");
		initInternal(null, tscript, context);
	}

	/**
	 * Exactly one of triggerDefinition and tscript is non-null; a provided script is only
	 * validated, not recompiled.
	 */
	private void initInternal(EventTriggerDefinition triggerDefinition, TriggerScript tscript, RuntimeContext context)
	{
		try
		{
			if(tscript == null)
			{
				// parse and compile the trigger script now to validate
				tscript = TriggerScript.parseAndCompile(triggerDefinition, component, context);
			}
			// validate the script; exception is thrown in case the script is not valid now
			tscript.validate();
			// The script is stored only after validation succeeds, so a failed init keeps any
			// previous script.
			this.triggerScript = tscript;
			state = EventTriggerState.INITIALIZED;
			lastError = null;
			logDebug("Event trigger '" + tscript.getDefinition().getName() + "' initialized.");
		}
		catch(Exception e)
		{
			// Errors are recorded in state and lastError instead of propagating to the caller.
			state = EventTriggerState.INVALID;
			lastError = "Initialization of event trigger failed. Cause: " + e.getMessage();
			lastErrorException = e;
			logError(lastError);
		}
	}

	/**
	 * Bind trigger event ids at the component.
	 * @throws FabricEventDispatcherException
	 */
	private void bindEvents() throws FabricEventDispatcherException
	{
		// The advisory event id is bound before the raised ids, and unbindEvents releases them in
		// reverse order.
		if(triggerScript.getDefinition().isAdvisoryCapable())
		{
			component.boundEventIds.bindEventId("advisory.exec.EventTrigger", true, false);
		}
		for(String triggerEID : triggerScript.getDefinition().getRaisedEventIds())
		{
			component.boundEventIds.bindEventId(triggerEID, false, false);
			onBindEvent(triggerEID);
		}
	}
	
	/**
	 * Invoked on binding event.
	 * @param triggerEventId
	 */
	abstract void onBindEvent(String triggerEventId);

	/**
	 * Unbind trigger event ids at the component.
	 * @throws FabricEventDispatcherException
	 */
	private void unbindEvents() throws FabricEventDispatcherException
	{
		for(String triggerEID : triggerScript.getDefinition().getRaisedEventIds())
		{
			component.boundEventIds.unbindEventId(triggerEID, false);
			onUnbindEvent(triggerEID);
		}
		if(triggerScript.getDefinition().isAdvisoryCapable())
		{
			component.boundEventIds.unbindEventId("advisory.exec.EventTrigger", false);
		}
	}
	
	/**
	 * Invoked on unbinding event.
	 * @param triggerEventId
	 */
	abstract void onUnbindEvent(String triggerEventId);
	
	/**
	 * Enable trigger: binds trigger event ids. Required state is initialized or disabled.
	 */
	public void enable()
	{
		// Allowed only from INITIALIZED or DISABLED; ENABLED or INVALID triggers throw.
		if(triggerScript == null) throw new IllegalTriggerStateException("Trigger script is not compiled.");
		if(state != EventTriggerState.INITIALIZED && state != EventTriggerState.DISABLED)
			throw new IllegalTriggerStateException("Trigger state is not initialized. Initialize first.");
		// validate - performed at initialization
		// try to bind event ids
		try
		{
			bindEvents();
		}
		catch(FabricEventDispatcherException e)
		{
			// On a partial bind, rolls back whatever was bound; rollback errors are ignored so the
			// original cause is reported.
			try
			{
				unbindEvents();
			}
			catch(Exception e1)
			{
				//ignore
			}
			logError("Enabling event trigger '" + getName() + "' failed.");
			Trace.logException(this, e, true);
			state = EventTriggerState.INVALID;
			lastError = "Binding trigger events failed. " + e.getMessage();
			lastErrorException = e;
			return;
		}
		state = EventTriggerState.ENABLED;
	}
	
	/**
	 * Disable trigger unbinding its events; the state is kept if trigger is invalid.
	 */
	public void disable()
	{
		// if disabling invalidates - save state as invalid
		try
		{
			// Unbind failure marks the trigger INVALID but disabling continues to remove the event
			// flow and disable the script.
			if(triggerScript != null) unbindEvents();	
		}
		catch(FabricEventDispatcherException e)
		{		
			state = EventTriggerState.INVALID;
			lastError = "Unbinding trigger events failed. " + e.getMessage();
			lastErrorException = e;
			logError(lastError);
			Trace.logException(this, e, true);
		}
		if(eventFlow != null) component.removeEventFlow(eventFlow);
		if(triggerScript != null) triggerScript.disable();
		// do not change state if trigger is invalid
		if(state != EventTriggerState.INVALID) state = EventTriggerState.DISABLED;
	}
	
	protected void setEventFlow(SinkEventFlowImpl eventFlow)
	{
		this.eventFlow = eventFlow;
	}
	
	// execute event handler of the script
	public synchronized void onEvent(ImmutableEventDatagram event) throws FabricEventException
	{
		try
		{
			ImmutableEventDatagram sourceEvent = null;
			// For service contexts the event currently held by the service pool is passed to the
			// script as the source event.
			if(component instanceof ServiceContextImpl)
			{
				sourceEvent = ((ServiceContextImpl) component).getServicePool().getEvent();
			}
			triggerScript.execute(event, sourceEvent, executionWindowMs, dataspaceAccessorProvider);
		}
		catch(TriggerFunctionDisableException e)
		{
			// Disable and invalidate requests from the script go to subclass handlers and are not
			// rethrown.
			onDisableException();
		}
		catch(TriggerFunctionInvalidateException e)
		{
			onInvalidateException(e.getErrorMessage());
		}
		catch(TriggerFunctionException e)
		{
			// Other script failures are recorded as the last error and rethrown to the dispatcher.
			String error = getOnEventErrorMessage();
			// save it as a last error
			lastError = error + " Cause: " + e.getMessage();
			lastErrorException = e;
			logException(e);
			logError(error);
			throw new FabricEventException(error, e);
		}
	}
	
	protected String getOnEventErrorMessage()
	{
		return "Trigger '" + getName() + "' script execution failed."; 
	}
	
	protected abstract void onDisableException();
	
	protected abstract void onInvalidateException(String errorMessage);

	public EventTriggerState getState()
	{
		return state;
	}
	
	public String getLastError()
	{
		return lastError;
	}
	
	public Exception getLastErrorException()
	{
		return lastErrorException;
	}
	
	
	/**
	 * Clears lastErrorException because the reason is given as text only.
	 */
	public void invalidate(String reason)
	{
		state = EventTriggerState.INVALID;
		lastError = reason;
		lastErrorException = null;
	}
	
	/**
	 * Delegating getters below require an initialized script; before init they fail with
	 * NullPointerException.
	 */
	public String getName()
	{
		return triggerScript.getDefinition().getName();
	}
	
	public List<String> getTriggerEventIds()
	{
		return triggerScript.getDefinition().getRaisedEventIds();
	}

	public String getEventSelector()
	{
		return triggerScript.getDefinition().getEventSelector();
	}	

	public boolean hasEventSelector()
	{
		return triggerScript.getDefinition().hasEventSelector();
	}

	public String getActionableEventId()
	{
		return triggerScript.getDefinition().getActionableEventId();
	}
	
	public boolean isAdvisoryCapable()
	{
		return triggerScript.getDefinition().isAdvisoryCapable();
	}
	
	public boolean isEventCapable()
	{
		return triggerScript.getDefinition().isEventCapable();
	}
	
	public String toString()
	{
		return triggerScript.getDefinition().toString();
	}

	public EventScope getEventScope()
	{
		return triggerScript.getDefinition().getEventScope();
	}
	
	public TriggerActionTime getTriggerActionTime()
	{
		return triggerScript.getDefinition().getTriggerActionTime();
	}

	public void setExecutionWindowMs(long executionWindowMs)
	{
		this.executionWindowMs = executionWindowMs;
	}

	public long getExecutionWindowMs()
	{
		return executionWindowMs;
	}

	public AbstractEventTrigger setDataspaceAccessorProvider(TriggerFunctionContextImpl.DataspaceAccessorProvider dataspaceAccessorProvider)
	{
		this.dataspaceAccessorProvider = dataspaceAccessorProvider;
		return this;
	}
	
	protected String getEventHandlerName()
	{
		return triggerScript.getDefinition().getEventHandlerName();
	}
	
	// ****** tracing *****

	protected String getTracePrefix()
	{
		// Safe before init: prefixes nothing while the script is unset.
		return (triggerScript != null)
			? ("[ " + triggerScript.getDefinition().getName() + " ] ")
			: "";		
	}
	
	protected void logDebug(String message)
	{
		Trace.logDebug(this, getTracePrefix() + message);
	}
	
	protected void logInfo(String message)
	{
		Trace.logInfo(this, getTracePrefix() + message);
	}
	
	protected void logError(String message)
	{
		Trace.logError(this, getTracePrefix() + message);
	}
	
	protected void logException(Throwable t)
	{
		logError(t.getMessage());
	}
	
}
