/*
 * Models a dotted field access on a parent expression's result and turns it into a value accessor
 * that reads or writes that field by reflection. evaluate wraps the parent's runtime accessor in a
 * FieldAccessorByName, and the actual field lookup and access happen later, on each getValue or
 * assign call against the object the parent yields at that moment. complete resolves the parent's
 * Java class, resolving an event type against the context first when needed, and hands it to
 * FieldCompleter to complete the field name. The reflected field used by the accessor is the
 * inherited field, which may be null if it was never resolved.
 */
package com.alvitra.sef.evtrigger.function.fields;

import com.alvitra.ds.parser.completion.FieldCompleter;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.EventType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;
import com.alvitra.slex.lang.completion.DSLCompletion;

class FieldAccessorByNameExpression extends AbstractFieldAccessorExpression {
	public FieldAccessorByNameExpression(AbstractExpression parentExpression, String fieldName) {
		super(parentExpression, fieldName);
	}

	@Override
	public ValueAccessor evaluate(TriggerFunctionContext context) throws ExpressionExecutionException {
		// The parent is evaluated here only to get its accessor; the parent object itself is
		// fetched again on every read or write.
		return new FieldAccessorByName(parentExpression.evaluate(context));
	}

	@Override
	public DSLCompletion complete(TriggerFunctionContext context) throws ExpressionExecutionException {
		// The parent is validated before its result type is read below.
		parentExpression.validate(context);
		
		String parentClassName = parentExpression.getResultType().getJavaClassName();
		// An event type may report no class name until resolveEventType has run against the
		// context, so the name is read a second time after resolution.
		if (parentClassName == null) {
			if (parentExpression.getResultType() instanceof EventType) {
				try {
					((EventType)parentExpression.getResultType()).resolveEventType(context);
				} catch (Exception e) {
					throw new ExpressionExecutionException("Failed to resolve event type.", this, e);
				}
			}
			
			parentClassName = parentExpression.getResultType().getJavaClassName();
		}
		
		// A name that is still null, whether for a non-event type or an event type that resolved
		// to nothing, ends completion with an error instead of an empty result.
		if (parentClassName == null) {
			throw new ExpressionExecutionException("Failed to resolve event type.", this);
		}
		
		try {
			return new FieldCompleter(
					context.loadClass(parentClassName),
					context).complete(fieldName);
		} catch (ClassNotFoundException e) {
			throw new ExpressionExecutionException("Failed to load parent class.", this);
		}
	}
	
	@Override
	protected void onToString(StringBuilder builder) {
		parentExpression.toString(builder);
		// A parent printing as "evt" with fieldName "name" renders as "evt.name".
		builder.append("." + fieldName);
	}
	
	class FieldAccessorByName extends AbstractFieldAccessorExpression.AbstractFieldAccessor {
		FieldAccessorByName(ValueAccessor parentValueAccessor) {
			super(parentValueAccessor);
		}

		@Override
		public Object onGetValue(TriggerFunctionContext context) throws ExpressionExecutionException, ValueConversionException {
			// The parent value is fetched on each call, so a changed parent object is seen without
			// re-evaluating the expression.
			Object parentValue = parentValueAccessor.getValue(context);
			if (parentValue == null)
				throw new ExpressionExecutionException("Failed to access field '" + fieldName + "' in null object '" + parentValueAccessor.toString() + "'.", parentExpression);
		
			// field comes from the inherited accessor state and stays null when no field was
			// resolved for this name.
			if (field == null) {
				throw new ExpressionExecutionException("Field '" + fieldName + "' is not resolved, parent object: '" +
							parentValueAccessor.toString() + "'.", parentExpression);
			}
			
			try {
				return field.get(parentValue);
			} catch (Exception e) {
				throw new ExpressionExecutionException("Failed to access field '" + fieldName + "' in object '" + parentValueAccessor.toString() + "'" +
						" of type '" + parentValue.getClass().getName() + "'." +
						" Cause: " + e.getMessage(), parentExpression, e);
			}
		}

		@Override
		protected void onAssignValue(Object value, Type<?> valueType, TriggerFunctionContext context) throws ValueConversionException, ExpressionExecutionException {
			Object parentValue = parentValueAccessor.getValue(context);
			if (parentValue == null)
				throw new ExpressionExecutionException("Failed to set field '" + fieldName + "' in null object '" + parentValueAccessor.toString() + "'.", parentExpression);
			
			if (field == null) {
				throw new ExpressionExecutionException("Field '" + fieldName + "' is not resolved, parent object: '" +
							parentValueAccessor.toString() + "'.", parentExpression);
			}
			
			try {
				// The incoming value is first converted to this accessor's type, then adapted by
				// TypeFactory.wrapUnwrapValue to the field's declared type before the reflective
				// set.
				field.set(parentValue, TypeFactory.wrapUnwrapValue(field.getType(), getType().convertValue(value, valueType)));
			} catch (ValueConversionException e) {
				// Conversion failures pass through unchanged so callers can tell them apart from
				// access failures, which become ExpressionExecutionException.
				throw e;
			} catch (Exception e) {
				throw new ExpressionExecutionException(e.getMessage(), parentExpression);
			}
		}
		
		@Override
		public String toString() {
			// The accessor prints as its owning expression, e.g. "evt.name".
			return FieldAccessorByNameExpression.this.toString();
		}
	}
}
