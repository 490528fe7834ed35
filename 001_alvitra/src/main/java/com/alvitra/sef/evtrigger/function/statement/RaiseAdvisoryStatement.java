/*
 * When executed, this statement builds an EventTriggerAdvisory from the incoming event's id, the
 * current component and the trigger definition, and raises it with inherited scope through the
 * context. Compile marks the statement context as raising an advisory and registers the advisory's
 * event id. Validation requires both an incoming event id and a trigger definition.
 */
package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.Trace;
import com.alvitra.sdo.advisory.EventTriggerAdvisory;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionException;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.EventType;

public class RaiseAdvisoryStatement extends AbstractStatementWithErrorHandling {

	public RaiseAdvisoryStatement(AbstractStatement parent) {
		super(StatementType.RAISE_ADVISORY, parent);
	}

	@Override
	protected void onExecute(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		try {
			Trace.logDebug(this, "Raising advisory...");
			EventTriggerAdvisory advisory = new EventTriggerAdvisory();
			advisory.setActionableEventId(((EventType) context.getActionableEventType()).getEventId());
			advisory.setComponentModel(context.getComponent().getComponentModel());
			advisory.setComponentName(context.getComponent().getName());
			advisory.setComponentType(context.getComponent().getType());
			advisory.setTriggerName(context.getEventTriggerDefinition().getName());
			context.raiseEvent(advisory, EventScope.INHERITED);
		} catch (Exception exception) {
			Trace.logException(this, exception, true);
			Trace.logError(this, "Raising of advisory failed.");
		}
	}

	@Override
	protected void onValidate(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		// The event id must be non-null and non-empty, and a trigger definition must be set. The
		// id is checked first, so a missing id is reported even when the definition is also
		// missing.
		if ((context.getActionableEventType() != null) && ((EventType) context.getActionableEventType()).getEventId() != null
				&& ((EventType) context.getActionableEventType()).getEventId().length() != 0) {
			if (context.getEventTriggerDefinition() == null) {
				throw initException(new TriggerFunctionException("Raise advisory statement is not allowed when TriggerDefinition not set."));
			}
		} else {
			throw initException(new TriggerFunctionException("Raise advisory statement is not allowed when incoming eventId not set."));
		}
	}

	@Override
	protected void onCompile(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		getStatementContext().setRaiseAdvisory(true);
		getStatementContext().addRaisedEventId("advisory.exec.EventTrigger");
	}

	public void toString(StringBuilder builder) {
		builder.append("raise advisory;");
	}

}
