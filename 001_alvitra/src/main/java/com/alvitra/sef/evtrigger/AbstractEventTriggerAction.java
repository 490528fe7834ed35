package com.alvitra.sef.evtrigger;

import com.alvitra.Trace;
import com.alvitra.repository.types.Prototype;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.InvalidActionScriptSyntaxException;
import com.alvitra.sef.InvalidEventTriggerSyntaxException;
import com.alvitra.sef.dispatcher.EventTriggerActionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Abstract base class for {@link EventTriggerAction} implementations.
 * <p/>
 * The class provides common functionality used by most of the event triggers.
 */
abstract class AbstractEventTriggerAction extends EventTriggerActionHelper implements EventTriggerAction {
	
	/** Action naming. */
	protected String name = getClass().getSimpleName();
	
	/** Action script syntax. */
	protected String syntax = "";
	
	/** Prototype of the event. */
	protected Prototype prototype = null;
	
	/** Action description. */
	protected String description = null;
	
	/** Whether the action supports advisories. */
	protected boolean supportsAdvisory = true;
	
	/** Whether the action supports events. */
	protected boolean supportsEvent = true;
	
	/** Cached event properties. */
	protected transient HashMap<String, Object> eventProperties = null;
	
	/** Fabric component that triggers local action. */
	protected transient FabricComponent component = null;
	
	/** Trigger definition. */
	protected transient EventTriggerDefinition trigger = null;
	
	/** Map of syntax chunks. */
	protected transient HashMap<String, Object> syntaxChunks = null;
	
	/** 
	 * Constructs a base action for event based triggering. 
	 */
	public AbstractEventTriggerAction() {
		// Created per instance so each action keeps its own script property cache.
		eventProperties = new HashMap<>();
		Trace.logDebug(this, "Event Trigger Action '" + name + "' created.");
	}

	@Override
	public boolean supportsAdvisory() { return supportsAdvisory; }

	@Override
	public boolean supportsEvent() { return supportsEvent; }
	
	/**
	 * Intercepts the call to the {@link #eventProperties} map to retrieve event properties for later use.
	 * @param propertyName The name of queried property. May not be <code>null</code>.
	 * @return Value of the requested property or <code>null</code> if not found.
	 */
	protected Object getScriptProperty(String propertyName) {
		// Returns null both for an absent property and for one stored with a null value; use
		// hasScriptProperty to tell them apart.
		return eventProperties.get(propertyName);
	}
	
	/**
	 * Intercepts the call to the {@link #eventProperties} to store event property for further use.
	 * @param propertyName The name of the property in the map. May not be <code>null</code>.
	 * @param value Original property value from the event.
	 */
	protected void setScriptProperty(String propertyName, Object value) {
		eventProperties.put(propertyName, value);
	}
	
	/**
	 * Tests whether the event script property was set prior to its retrieval.
	 * @param propertyName The name of the property in the map. May not be <code>null</code>.
	 * @return <code>true</code> if the property was set in the map, <code>false</code> otherwise.
	 */
	protected boolean hasScriptProperty(String propertyName) {
		return eventProperties.containsKey(propertyName);
	}
	
	/**
	 * Stores base event object properties into SEF script engine.
	 * @param event Event datagram for which the script engine is being prepared. May not be <code>null</code>.
	 * @throws SDOException If operation failed.
	 */
	protected void initEventProperties(ImmutableEventDatagram event) throws SDOException {
		// The four base properties are set for every event type, whereas the properties below are
		// added only for EventDatagram.
		setScriptProperty("eventId", event.getEventId());
		setScriptProperty("eventSource", event.getEventSource());
		setScriptProperty("durable", event.getDurable());
		setScriptProperty("timestamp", event.getTimestamp());
		
		if (event instanceof EventDatagram) {
			// Only keys already in the map are refreshed from the event, so a property must be
			// registered before this call to pick up its event value; a null event value keeps the
			// earlier one.
			for (String propertyName : eventProperties.keySet()) {
				Object obj = ((EventDatagram) event).getEventObjectProperty(propertyName);
				// Writing to the map during keySet iteration is safe here because put only
				// replaces values of existing keys.
				if (obj != null) eventProperties.put(propertyName, obj);
			}
			
			// Missing header values are stored as empty strings so scripts never see null for
			// these five names.
			if (((EventDatagram)event).getCorrelationId() != null) setScriptProperty("correlationId", ((EventDatagram)event).getCorrelationId());
			else setScriptProperty("correlationId", "");
			
			if (((EventDatagram)event).getEventKey() != null) setScriptProperty("eventKey", ((EventDatagram)event).getEventKey());
			else setScriptProperty("eventKey", "");
			
			if (((EventDatagram)event).getEventGroupId() != null) setScriptProperty("eventGroupId", ((EventDatagram)event).getEventGroupId());
			else setScriptProperty("eventGroupId", "");
			
			if (((EventDatagram)event).getForwardTo() != null) setScriptProperty("forwardTo", ((EventDatagram)event).getForwardTo());
			else setScriptProperty("forwardTo", "");
			
			if (((EventDatagram)event).getReplyTo() != null) setScriptProperty("replyTo", ((EventDatagram)event).getReplyTo());
			else setScriptProperty("replyTo", "");
		}
	}
		
	@Override
	public void init(FabricComponent component, EventTriggerDefinition trigger, String actionScript, RuntimeContext context)
		throws InvalidEventTriggerSyntaxException {
		// Stores the context for the helper; subclasses call this first and then parse the script.
		this.component = component;
		this.trigger = trigger;
		this.context = context;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * Sets action syntax for the supported operations.
	 * @param actionSyntax String representing action syntax. May not contain <code>null</code> or zero-length content.
	 * @throws InvalidActionScriptSyntaxException If the syntax starts or ends with a bracket.
	 */
	protected void setSyntax(String actionSyntax) throws InvalidActionScriptSyntaxException {
		// Outer braces are added by getSyntax, so a syntax that already has them would be wrapped
		// twice.
		if (actionSyntax.startsWith("{") || actionSyntax.endsWith("}")) throw new InvalidActionScriptSyntaxException("Invalid use of brackets in script syntax.");
		else syntax = actionSyntax;
	}

	@Override
	public String getDescription() { return description; }

	@Override
	public String getSyntax() {
		// With a trigger bound, the action syntax is shown inside the full CREATE EVENT TRIGGER
		// template; without one, only the bare action syntax is returned.
		if (trigger != null) {
			String actionSyntax = "";
			// An empty action syntax leaves the ACTION clause with no body.
			if (syntax.length() == 0) actionSyntax = "";
			else actionSyntax = "{\n" + 
			"      {\n" +
			syntax + 
			"\n      }\n" + 
			"}";
			
			return "CREATE EVENT TRIGGER {Trigger Name} TYPE {TYPE} FOR {Qualified Component Name}\n" +
				" AS   EVENT SCOPE {LOCAL | OBSERVABLE | GLOBAL}\n" +
				"  EVENT GROUP {Distinct Group Name}\n" +
				"  (AFTER EVENT {Distinct Actionable Event Name} | BEFORE {Event Handler Name}) \n" +
				"    [WHEN ({Event Selector Clause})]\n" +
				"    [ACTION (\n" +
				actionSyntax +
				"    )]\n" + 
				"  [RAISE ADVISORY]  [RAISE EVENT] [ON {Distinct Event Id}]\n" +
				";";
		} else return syntax;
	}
	
	@Override
	public List<String> getInboundPrototypeModelsConstraint() { return new ArrayList<String>(); }
	
	@Override
	public List<String> getOutboundPrototypeModelsConstraint() { return new ArrayList<String>(); }
	
	@Override
	public AbstractEventTriggerAction clone() { return (AbstractEventTriggerAction) super.clone(); }
	
}
