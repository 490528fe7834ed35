/*
 * Provides the script functions that read or change the trigger's own state: the event being acted
 * on, the default dataspace, and the trigger's lifecycle. The constructor registers seven function
 * classes under the THIS unit type. Each class builds its name, result type and arguments once, in
 * a static FunctionMetaData. Validation and compilation take result types from the context's
 * actionable event type, and they record used event ids and the chosen dataspace on the parent
 * block's statement context. Evaluation then reads or replaces the event through the context,
 * while disable and invalidate end evaluation by throwing dedicated exceptions instead of
 * returning.
 */
package com.alvitra.sef.evtrigger.function.expression.function;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.dispatcher.TriggerFunctionContextImpl;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ConstantExpression;
import com.alvitra.sef.evtrigger.function.expression.DisableExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.expression.InvalidateExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.EventType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

/**
 * Global functions related to the current event and other objects which located global and
 * available from the event trigger context i.e dataspaces so on.
 * 
 */
public class ThisFunctionsUnit extends AbstractFunctionsUnit {

    /**
     * The constructor is package-private, so only code in this package can create the unit; every
     * function below becomes available by being registered here.
     */
    ThisFunctionsUnit() {
        super(FunctionsUnitType.THIS);
        registerFunction(GetCurrentEventFunction.class);
        registerFunction(SetCurrentEventFunction.class);
        registerFunction(HasCurrentEventFunction.class);
        registerFunction(SetCurrentDataspaceFunction.class);
        registerFunction(GetCurrentDataspaceFunction.class);
        registerFunction(DisableFunction.class);
        registerFunction(InvalidateFunction.class);
    }

    /**
     * This function returns reference to the event which's trigger is currently being
     * executed.
     */
    public static class GetCurrentEventFunction extends AbstractFunctionExpression {
        /**
         * Built once when the class is initialised and shared by every instance; the constructor
         * hands it to the base class.
         */
        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            // The declared result is the generic event type; onCompile and validate narrow it to
            // the trigger's concrete event type when the context knows one.
            return new FunctionMetaData("getCurrentEvent",
                    TypeFactory.createEventType(),
                    "Returns a refference to current event, null if current event is not set.");
        }

        public GetCurrentEventFunction() {
            super(metadata);
        }

        @Override
        protected ValueAccessor onEvaluate(final TriggerFunctionContext context) throws ExpressionExecutionException {
            // Returns whatever event the context currently holds, so the result is null when no
            // event is set, including after setCurrentEvent has replaced it.
            return makeExpressionResult(context.getActionableEvent());
        }

        @Override
        protected AbstractExpression onCompile(final TriggerFunctionContext context) throws ExpressionExecutionException {
            // The base compile runs first, and its result is returned unchanged at the end; this
            // method only adds type narrowing and event-id bookkeeping.
            AbstractExpression expression = super.onCompile(context);

            // When the trigger has a known event type, it replaces the generic event result type,
            // so expressions using this call are typed against that specific event type.
            if (context.getActionableEventType() != null) {
                setResultType(context.getActionableEventType());
                // Only an EventType carries an event id; any other Type only gets the result-type
                // update above.
                if (context.getActionableEventType() instanceof EventType) {
                    EventType eventType = (EventType) context.getActionableEventType();
                    String eventId = eventType.getEventId();
                    // The id is recorded on the enclosing block's statement context, so that
                    // context knows which event ids the statement reads; a null id records
                    // nothing.
                    if (eventId != null) {
                        getParentBlock().getStatementContext()
                                .addUsedEventId(eventId);
                    }
                }
            }

            return expression;
        }

        @Override
        public void validate(final TriggerFunctionContext context) throws ExpressionExecutionException {
            super.validate(context);

            // This repeats the narrowing from onCompile so the concrete type is already in place
            // during validation, but it does not record the event id.
            if (context.getActionableEventType() != null) {
                setResultType(context.getActionableEventType());
            }
        }
    }

    /**
     * This function allows to modify the event which's trigger is currently being
     * executed by assigning event object to the function.
     */
    public static class SetCurrentEventFunction extends AbstractFunctionExpression {
        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData("setCurrentEvent",
                                        TypeFactory.VOIDTYPE,
                                        FunctionMetaData.Arguments.builder()
                                                .add("event", TypeFactory.createEventType(), "new current event").build(),
                                        "Updates current event value. eventId should not be changed."
            );
        }

        public SetCurrentEventFunction() {
            super(metadata);
        }

        @Override
        protected ValueAccessor onEvaluate(final TriggerFunctionContext context) throws ExpressionExecutionException {
            // Index 0 is the single declared "event" argument, whose evaluated value and runtime
            // type come from the base class.
            Object value = argumentsValues.get(0).value;
            Type<?> type = argumentsValues.get(0).type;

            // The value is converted from its runtime type to the trigger's event type, cast to
            // ImmutableEventDatagram and stored through the concrete context. Any failure, such as
            // a conversion error or a failed cast, is rethrown as an expression error that names
            // this function.
            try {
                ((TriggerFunctionContextImpl) context).setActionableEvent(
                        (ImmutableEventDatagram) context.getActionableEventType().convertValue(value, type));
            } catch (Exception e) {
                throw new ExpressionExecutionException(e.getMessage(), this, e);
            }

            // This is a void function, so it hands back a null result.
            return makeExpressionResult(null);
        }

        @Override
        public void validate(final TriggerFunctionContext context) throws ExpressionExecutionException {
            super.validate(context);

            // Without an actionable event type there is no target type to convert to, so the call
            // is rejected while validating rather than failing in onEvaluate.
            if (context.getActionableEventType() == null) {
                throw new ExpressionExecutionException("Set current event not allowed. Type of current event doesn't not set.", this);
            }

            try {
                // canConvert reports an incompatible argument type by throwing; its return value
                // is not used here.
                context.getActionableEventType().canConvert(arguments.get(0).getResultType());
            } catch (TypeConversionException e) {
                throw new ExpressionExecutionException(e.getMessage(), this, e);
            }
        }
    }

    /**
     * Return true if action placed in the trigger is actionable i.e there is actionable
     * event.
     */
    public static class HasCurrentEventFunction extends AbstractFunctionExpression {
        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData("hasCurrentEvent",
                    TypeFactory.BOOLEAN,
                    "Returns true if current event is present.");
        }

        public HasCurrentEventFunction() {
            super(metadata);
        }

        @Override
        protected ValueAccessor onEvaluate(final TriggerFunctionContext context) throws ExpressionExecutionException {
            // Yields true exactly when the context holds a non-null event, so its result follows
            // setCurrentEvent as well as the trigger's incoming event.
            return makeExpressionResult(context.getActionableEvent() != null);
        }
    }

    /**
     * This function allows to assign dataspace which is commonly used in the most
     * functions for which dataspaces are not provided as an argument of the function.
     */
    public static class SetCurrentDataspaceFunction extends AbstractFunctionExpression {
        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            // The name argument must be a constant; validate enforces this so the dataspace can be
            // resolved and opened before the trigger runs.
            return new FunctionMetaData("setCurrentDataspace",
                                        TypeFactory.VOIDTYPE,
                                        FunctionMetaData.Arguments.builder()
                                                .add("dataspaceName", TypeFactory.STRING, "dataspace name in format <NodeName>://<Type>.<Name>, NodeName " +
                                                        "and Type are optional. Datasapce name should be constant").build(),
                                        "Sets specified dataspace as current.");
        }

        public SetCurrentDataspaceFunction() {
            super(metadata);
        }

        @Override
        protected ValueAccessor onEvaluate(final TriggerFunctionContext context) throws ExpressionExecutionException {
            // At run time the name is set again on the statement context's default dataspace unit.
            // Calls that rely on the current dataspace and run after this one in the same
            // statement context use the new name.
            getParentBlock().getStatementContext().getDefaultDataspaceFunctionsUnit().setDataspaceName(
                    (String) argumentsValues.get(0).value);
            return makeExpressionResult(null);
        }

        @Override
        public void validate(final TriggerFunctionContext context) throws ExpressionExecutionException {
            super.validate(context);

            // A variable or computed string is rejected as an argument error on index 0, because
            // the name must be known while validating.
            if (!(arguments.get(0) instanceof ConstantExpression)) {
                throw argumentException(0, "Only final string allowed for the dataspaceName.");
            }

            // A constant can be evaluated while validating; its value is cast to String as
            // declared in the metadata.
            String dataspaceName = (String) ((ConstantExpression) arguments.get(0)).evaluateValueType(context).value;

            // The name is set while validating as well, so the accessor check below resolves this
            // dataspace.
            getParentBlock().getStatementContext().getDefaultDataspaceFunctionsUnit().setDataspaceName(dataspaceName);

            // Opening the accessor now makes a wrong name or an unreachable dataspace fail
            // validation instead of failing during execution; the cause's message is appended to
            // the error.
            try {
                getParentBlock().getStatementContext().getDefaultDataspaceFunctionsUnit().getDataspaceAccessor(context);
            } catch (Exception e) {
                throw new ExpressionExecutionException("Failed to open dataspace connection to specified dataspace. " +
                        "Cause: " + e.getMessage(), this, e);
            }
        }
    }

    /**
     * Returns reference to the current dataspace. New accessor is created on each call.
     */
    public static class GetCurrentDataspaceFunction extends AbstractFunctionExpression {
        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData("getCurrentDataspace",
                                        TypeFactory.DATASPACE,
                                        "Returns reference to the current dataspace. New Dataspace accessor and session will be created on each call.");
        }

        public GetCurrentDataspaceFunction() {
            super(metadata);
        }

        @Override
        protected ValueAccessor onEvaluate(final TriggerFunctionContext context) throws ExpressionExecutionException {
            // The value handed out is the statement context's default dataspace functions unit
            // itself, carrying whatever name setCurrentDataspace last set on it.
            return makeExpressionResult(
                    getParentBlock().getStatementContext().getDefaultDataspaceFunctionsUnit());
        }

        @Override
        public void validate(final TriggerFunctionContext context) throws ExpressionExecutionException {
            // There are no arguments, so only the base validation applies.
            super.validate(context);
        }
    }

    /**
     * Disables current trigger.
     */
    public static class DisableFunction extends AbstractFunctionExpression {
        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData("disable",
                    TypeFactory.VOIDTYPE,
                    "Disables this trigger if executed inside the trigger.");
        }

        public DisableFunction() {
            super(metadata);
        }

        @Override
        protected ValueAccessor onEvaluate(final TriggerFunctionContext context) throws ExpressionExecutionException {
            // Disabling is signalled only by throwing. Evaluation stops here, and the exception,
            // carrying this expression, propagates to the code that runs the trigger.
            throw new DisableExpressionExecutionException(this);
        }

        @Override
        public void validate(final TriggerFunctionContext context) throws ExpressionExecutionException {
            super.validate(context);
        }
    }

    /**
     * Invalidates this trigger.
     */
    public static class InvalidateFunction extends AbstractFunctionExpression {
        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData("invalidate",
                                        TypeFactory.VOIDTYPE,
                                        FunctionMetaData.Arguments.builder()
                                                .add("error", TypeFactory.STRING, "error description").build(),
                                        "Unloads and invalidates trigger.");
        }

        public InvalidateFunction() { super(metadata); }

        @Override
        protected ValueAccessor onEvaluate(final TriggerFunctionContext context) throws ExpressionExecutionException {
            // The "error" argument's value becomes the exception message; evaluation never returns
            // normally from this function.
            throw new InvalidateExpressionExecutionException((String) argumentsValues.get(0).value, this);
        }

        @Override
        public void validate(final TriggerFunctionContext context) throws ExpressionExecutionException {
            super.validate(context);
        }
    }
}
