/*
 * Reads a value once through a subclass hook and caches it, first forcing the parent accessor to
 * evaluate and letting the subclass refine its type at runtime. Writes go through a subclass hook
 * and then send a change notice up the chain of transactional parents, so a write into a nested
 * element can be carried back into the values that enclose it. Subclasses supply the read, write
 * and runtime type-resolution hooks.
 */
package com.alvitra.sef.evtrigger.function.accessor;

import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.ObjectType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.Types;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

public abstract class AbstractTransactionalValueAccessor implements TransactionalValueAccessor {
    /**
     * The accessor this one reads from; it must be non-null because every read and write calls it
     * first.
     */
    protected ValueAccessor parentValueAccessor;
    private boolean isInitialized;
    /**
     * Set once, at the first getValue, and never cleared here, so every later getValue returns
     * this cached value.
     */
    private Object lastValue;
    private boolean isUpdateOnValueAssign;

    protected AbstractTransactionalValueAccessor(ValueAccessor parentValueAccessor) {
	this.parentValueAccessor = parentValueAccessor;
    }

    public Object getValue(TriggerFunctionContext context) throws ExpressionExecutionException,
	    ValueConversionException {
	if (!isInitialized) {

	    // The parent is read first and its result is discarded, so the parent's own lazy setup
	    // runs before resolveTypeInRuntime inspects the parent's type.
	    this.parentValueAccessor.getValue(context);
	    resolveTypeInRuntime(context);
	    lastValue = onGetValue(context);
	    // When the declared type is the generic OBJECT, the concrete type of the value just read
	    // is recorded; this is skipped when the context or the value is null.
	    if (context != null && lastValue != null && getType().getType() == Types.OBJECT)
		((ObjectType) getType()).setRealType(TypeFactory.resolveObjectType(lastValue, context));
	    isInitialized = true;

	}

	return lastValue;
    }

    public void assignValue(Object value, Type<?> valueType, TriggerFunctionContext context)
	    throws ExpressionExecutionException, ValueConversionException {
	this.parentValueAccessor.getValue(context);
	// Once a first read has happened the type is already resolved, so it is resolved here only
	// when nothing has been read yet.
	if (!isInitialized) {
	    resolveTypeInRuntime(context);
	}
	onAssignValue(value, valueType, context);
	valueChanged(context);
    }

    protected abstract Object onGetValue(TriggerFunctionContext context) throws ExpressionExecutionException,
	    ValueConversionException;

    protected abstract void onAssignValue(Object value, Type<?> valueType, TriggerFunctionContext context)
	    throws ExpressionExecutionException, ValueConversionException;

    protected abstract void resolveTypeInRuntime(TriggerFunctionContext context) throws ExpressionExecutionException,
	    ValueConversionException;

    /**
     * If write-back is enabled and a value is cached, the cached value is written again using the
     * parent's type; then a transactional parent is notified in turn, so the notice walks up to
     * the first non-transactional accessor.
     */
    public void valueChanged(TriggerFunctionContext context) throws ExpressionExecutionException,
	    ValueConversionException {
	if (isUpdateOnValueAssign && lastValue != null)
	    onAssignValue(lastValue, parentValueAccessor.getType(), context);
	if (parentValueAccessor instanceof TransactionalValueAccessor)
	    ((TransactionalValueAccessor) parentValueAccessor).valueChanged(context);
    }

    /**
     * Turns write-back on for valueChanged; nothing here turns it off again.
     */
    public void updateOnValueAssign() {
	this.isUpdateOnValueAssign = true;
    }

}
