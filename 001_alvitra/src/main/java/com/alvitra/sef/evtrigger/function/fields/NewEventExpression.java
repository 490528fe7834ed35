/*
 * Builds a new event for `new [eventId]`. Compiling checks the id format, sets an event type for
 * the id and records the id as used in the statement context. Validating replaces that type with
 * one resolved through the context. Evaluating checks that the event prototype exists, then
 * creates the event and returns it in a read-only accessor carrying the current result type.
 */
package com.alvitra.sef.evtrigger.function.fields;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.repository.types.Prototype;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ReadOnlyValueAccessor;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.AbstractObjectType;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

public class NewEventExpression extends AbstractExpression {
	private String eventId;

	/**
	 * Constructor.
	 * @param eventId event id
	 */
	public NewEventExpression(String eventId) {
		super(Priority.PRIORITY14);
		this.eventId = eventId;
		setResultType(TypeFactory.createEventType());
	}

	/**
	 * Return result type as AbstractObjectType.
	 * @return result type as AbstractObjectType
	 */
	public AbstractObjectType<?> getObjectResultType() {
		// Throws ClassCastException if the current result type is not an AbstractObjectType.
		return (AbstractObjectType<?>)getResultType();
	}

	@Override
	public ValueAccessor evaluate(TriggerFunctionContext context) throws ExpressionExecutionException {
		// The prototype is checked first, so a missing event gets its own message instead of a
		// creation failure.
		Prototype pt = context.lookupEventPrototype(eventId);
		if (pt == null)
			throw new ExpressionExecutionException("Event prototype [" + eventId + "] does not exist.", this);
		
		try {
			return new ReadOnlyValueAccessor(context.createEvent(eventId), getResultType());
		}  catch (DatagramFactoryException e) {
			throw new ExpressionExecutionException("Creation of event ["
					+ eventId + "] failed. Cause: " + e.getMessage(), this, e);
		}
	}

	@Override
	public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
		try {
			// Any resolution failure is wrapped with its original message and cause.
			setResultType(TypeFactory.createEventType(context, eventId));
		} catch (Exception e) {
			throw new ExpressionExecutionException(e.getMessage(), this, e);
		}
	}

	@Override
	protected AbstractExpression onCompile(TriggerFunctionContext context) throws ExpressionExecutionException {
		// Ids that fail the format check are rejected before anything is recorded in the statement
		// context.
		if (!StringUtils.validateEventId(eventId))
			throw new ExpressionExecutionException("Invalid event id [" + eventId + "].", this);
		setResultType(TypeFactory.createEventType(eventId));
		// This needs the parent block to be set; the id is recorded only after it passes the
		// format check.
		getParentBlock().getStatementContext().addUsedEventId(eventId);
		return this;
	}

	@Override
	protected void onToString(StringBuilder builder) {
		builder.append("new ").append("[").append(eventId).append("]");
	}

}
