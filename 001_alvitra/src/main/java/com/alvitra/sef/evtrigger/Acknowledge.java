/*
 * Turns a triggering event into an acknowledgement event whose action is taken from a one-line
 * action script. init stores the component, trigger and context through the base class and checks
 * the script with validateSyntax, which records the action word. It then obtains the datagram
 * factory and a MacroProcessor. invokeAction needs all three, so it must follow a successful init.
 * Each call expands the action word against the event, converts it to an AcknowledgeAction and
 * sets it on an acknowledgement built from an EventDatagram or an ExceptionEventDatagram.
 */
package com.alvitra.sef.evtrigger;

import com.alvitra.Trace;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.AcknowledgeAction;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.InvalidEventTriggerSyntaxException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acknowledge trigger action.
 * <p/>
 * Produces an acknowledgement of the triggering event with the action given by the action script.
 * The syntax of the action script is validated on initialization.
 */
public class Acknowledge extends AbstractEventTriggerAction {

	/** Factory for creation of event data grams. */
	protected EventDatagramFactory datagramFactory = null;
	
	/** Acknowledge action. */
	protected String action = null;
	
	/** Script processor. */
	protected MacroProcessor processor = null;
	
	/** Regular expression for acknowledge action. */
	private static final Pattern ACKNOWLEDGER_SYNTAX = Pattern.compile("(?i)^(?:AcknowledgeEvent\\.onAcknowledgeAction)\\s*=\\s*(\\w+)$");
	
	/**
	 * Constructs new acknowledge trigger action.
	 */
	public Acknowledge() {
		// Advisories are switched off for this action; event support stays as set in the base
		// class.
		supportsAdvisory = false;
		// Help text returned by getSyntax; validateSyntax accepts only the first assignment shown
		// here.
		syntax = "AcknowledgeEvent.onAcknowledgeAction = \n" + 
		"   { ACKNOWLEDGE | ACKNOWLEDGE_AND_FORWARD | ACKNOWLEDGE_AND_DISCARD | " + 
		"ACKNOWLEDGE_AND_EXPIRE | ACKNOWLEDGE_UNDELIVERED | " + 
		"ACKNOWLEDGE_AND_SUSPEND | RESCIND | RESCIND_AND_FORWARD | RESCIND_AND_DISCARD } \n" + 
		" [, AcknowledgeEvent.recipientId = <value> ] \n" + 
		" [, AcknowledgeEvent.correlationEventExpiration = <value> ] \n" + 
		" [, AcknowledgeEvent.correlationTimeStamp = <value> ] \n" + 
		" [, AcknowledgeEvent.correlationEventSource = <value> ] \n" + 
		" [, AcknowledgeEvent.correlationEventId = <value> ] \n" + 
		" [, AcknowledgeEvent.<property> = <propertyValue>, ...]";
		
		description = "A trigger that acknowledges Actionable Events by specific action.";
	}
	
	@Override
	public void init(FabricComponent component, EventTriggerDefinition trigger, String actionScript,
		RuntimeContext ctx) throws InvalidEventTriggerSyntaxException {
		
		super.init(component, trigger, actionScript, ctx);
		
		// The check runs after super.init, so component, trigger and context are already stored
		// when a null script is rejected.
		if (actionScript == null) throw new InvalidEventTriggerSyntaxException("Action script is NULL.");
		
		validateSyntax(actionScript);
		
		// ctx must not be null here, as it is dereferenced for the factory.
		this.datagramFactory = ctx.getEventDatagramFactory();
		processor = new MacroProcessor();
	}
	
	@Override
	public ImmutableEventDatagram invokeAction(ImmutableEventDatagram event) throws FabricEventException {
		// Sets the event that the macros in the action word are expanded against.
		processor.setEvent(event);
		AcknowledgeAction ackAction;
		try {
			// valueOf needs the exact constant name after expansion, such as
			// ACKNOWLEDGE_AND_DISCARD; any other text raises IllegalArgumentException.
			ackAction = AcknowledgeAction.valueOf(processor.process(action));
		} catch (IllegalArgumentException error) {
			// The action is expanded again only to show the rejected text in the message.
			throw new FabricEventException("Illegal acknowledge action '" + processor.process(action) + "'. Unable to raise acknowledgement.");
		}
			
		try {
			AcknowledgementEvent result;
			// EventDatagram sources use the two-argument factory call. Any other event is cast to
			// ExceptionEventDatagram; a ClassCastException there is caught below and rethrown as
			// FabricEventException.
			if (event instanceof EventDatagram) result = datagramFactory.createAcknowledgement((EventDatagram) event, true);
			else result = datagramFactory.createAcknowledgement((ExceptionEventDatagram) event);
			
			result.setAction(ackAction);
			
			return result;
		} catch (Exception error) {
			Trace.logException(this, error, true);
			// Only the cause's message is kept in the rethrown exception; the full trace has
			// already been logged.
			throw new FabricEventException(error.getMessage());
		}
	}

	@Override
	public void validateSyntax(String actionScript) throws InvalidEventTriggerSyntaxException {
		Trace.logDebug(this, "Acknowledge trigger event action initializing...");
		
		// Also rejects an empty script, which the null check in init lets through.
		if (actionScript == null || actionScript.length() == 0) throw new InvalidEventTriggerSyntaxException(Acknowledge.class.getSimpleName()
			+ " trigger action requies action script. May not be NULL.");
		
		// The pattern ignores case and is anchored at both ends, so the trimmed script must be
		// exactly one assignment. "acknowledgeevent.onAcknowledgeAction = RESCIND" yields RESCIND,
		// while a trailing ", AcknowledgeEvent.recipientId = x" makes the match fail.
		Matcher matcher = ACKNOWLEDGER_SYNTAX.matcher(actionScript.trim());
		if (matcher.find()) {
			// Stores the action word for invokeAction; any later call to validateSyntax replaces
			// it.
			action = matcher.group(1);
			Trace.logDebug(this, "Acknowledge trigger event action initialized. Acknowledge action: " + action);
			return;
		} else throw new InvalidEventTriggerSyntaxException("Invalid syntax at '" + actionScript + "'. Acknowledge action set to default: ACKNOWLEDGE.");
	}

}
