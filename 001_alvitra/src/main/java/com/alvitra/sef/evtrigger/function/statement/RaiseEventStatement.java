package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sef.dispatcher.AbstractActionStatement;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionException;
import com.alvitra.sef.evtrigger.function.TriggerFunctionRaiseEventFailedException;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.EventType;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

/**
 * Statement RAISE [EVENT | ADVISORY | EXCEPTION] <event> [ON [<event id>]]: raises the event with
 * the scope of the trigger definition. With ON the event is raised under the given event id.
 */
public class RaiseEventStatement extends AbstractActionStatement {

	/**
	 * Kind of event the statement names; NONE accepts any event.
	 */
	public enum EventModel {
		NONE, EVENT, ADVISORY, EXCEPTION
	}

	private AbstractExpression eventExpression;
	private EventModel eventModel;
	private String raiseOnEventId;

	public RaiseEventStatement(AbstractStatement parent, AbstractExpression eventExpression, EventModel eventModel) {
		super(StatementType.RAISE_EVENT, parent);
		this.eventExpression = eventExpression;
		this.eventModel = eventModel;
	}

	public void setRaiseOnEventId(String raiseOnEventId) {
		this.raiseOnEventId = raiseOnEventId;
	}

	@Override
	protected void onExecute(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		Object value = eventExpression.evaluateValueType(context).value;
		if (!(value instanceof ImmutableEventDatagram)) {
			throw initException(new TriggerFunctionRaiseEventFailedException("Failed to raise '" + eventExpression.toString()
					+ "', the value is not an event."), eventExpression.getBeginPosition());
		}
		ImmutableEventDatagram event = (ImmutableEventDatagram) value;
		if (!isOfModel(event)) {
			throw initException(new TriggerFunctionRaiseEventFailedException("Event [" + event.getEventId() + "] is not an "
					+ eventModel.name().toLowerCase() + "."));
		}
		try {
			// The event may have been raised before (for example the actionable event), so it is
			// reset to accept a new event id and to be raised again.
			resetEvent(event);
			if (raiseOnEventId != null) {
				setEventId(event, raiseOnEventId);
			}
			EventTriggerDefinition definition = context.getEventTriggerDefinition();
			if (definition != null && definition.getEventScope() != null) {
				context.raiseEvent(event, definition.getEventScope());
			} else {
				context.raiseEvent(event);
			}
		} catch (Exception exception) {
			throw initException(new TriggerFunctionRaiseEventFailedException("Raising of event [" + event.getEventId()
					+ "] failed. Cause: " + exception.getMessage(), exception));
		}
	}

	private boolean isOfModel(ImmutableEventDatagram event) {
		switch (eventModel) {
			case EVENT:
				return event instanceof EventDatagram;
			case ADVISORY:
				return event instanceof AdvisoryEventDatagram;
			case EXCEPTION:
				return event instanceof ExceptionEventDatagram;
			default:
				return true;
		}
	}

	@Override
	protected void onValidate(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		eventExpression.validate(context);
		try {
			TypeFactory.createEventType().canConvert(eventExpression.getResultType());
		} catch (TypeConversionException exception) {
			throw initException(new TriggerFunctionException("RAISE statement expects an event, but gets "
					+ eventExpression.getResultType().getName()), eventExpression.getBeginPosition());
		}
		// An acknowledgement is a reply, so its event id may be the id of a request event.
		String eventId = getRaisedEventId();
		if (eventId != null && eventExpression.getResultType() instanceof EventType
				&& AcknowledgementEvent.class.getName().equals(((EventType) eventExpression.getResultType()).getSemanticTypeClassName())) {
			getStatementContext().addReplyEventId(eventId);
		}
	}

	@Override
	protected void onCompile(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		// Compile may return a replacement expression, which must be kept.
		this.eventExpression = this.eventExpression.compile(context);
		String eventId = getRaisedEventId();
		if (eventId != null) {
			getStatementContext().addRaisedEventId(eventId);
		}
	}

	/**
	 * Returns the id the event is raised under: the ON event id, else the event id of the
	 * expression's type, if known.
	 */
	private String getRaisedEventId() {
		if (raiseOnEventId != null) {
			return raiseOnEventId;
		}
		if (eventExpression.getResultType() instanceof EventType) {
			String eventId = ((EventType) eventExpression.getResultType()).getEventId();
			if (eventId != null && eventId.length() > 0) {
				return eventId;
			}
		}
		return null;
	}

	public void toString(StringBuilder builder) {
		builder.append("raise ");
		if (eventModel != EventModel.NONE) {
			builder.append(eventModel.name().toLowerCase()).append(" ");
		}
		eventExpression.toString(builder);
		if (raiseOnEventId != null) {
			builder.append(" on [").append(raiseOnEventId).append("]");
		}
		builder.append(";");
	}
}
