/*
 * Loop over an array or a Collection. Execution evaluates the iterable expression once, assigns
 * each element in turn to the loop variable, then runs the body block. Break and continue arrive
 * as exceptions from the body and either end the loop or move on to the next element. Validation
 * and compile both replace the iterable expression with its compiled form before handling the
 * body, and reset clears both the body block and the loop variable.
 */
package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionException;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.ArrayType;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.Types;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

import java.util.Collection;

public class ForEachStatement extends AbstractRepeatableStatement {

	private Variable variable;
	private AbstractExpression iterableExpression;

	public ForEachStatement(AbstractStatement parent, Variable variable, AbstractExpression iterableExpression) {
		super(StatementType.FOREACH, parent);
		this.variable = variable;
		this.iterableExpression = iterableExpression;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onExecute(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		Expression.ValueTypeResult result = iterableExpression.evaluateValueType(context);
		// A null iterable is an error reported at the expression's position; it does not run as an
		// empty loop.
		if (result.value == null) {
			throw initException(new TriggerFunctionException("Failed to iterate null value."), iterableExpression.getBeginPosition());
		}

		Class<?> valueClass = result.value.getClass();
		// Both checks must hold: the declared type must be ARRAY and the runtime value must be an
		// actual array. The element type assigned to the variable then comes from the declared
		// array type.
		if ((result.type.getType() == Types.ARRAY) && valueClass.isArray()) {
			// Iterating array
			Object[] arrayValue = (Object[]) result.value;
			for (Object value : arrayValue) {
				try {
					this.variable.assignValue(value, ((ArrayType) result.type).getElementType(), context);
				} catch (ValueConversionException exception) {
					throw initException(new TriggerFunctionException(exception.getMessage(), exception));
				}
				try {
					this.repeatableBlock.execute(context);
				} catch (TriggerFunctionBreakException exception) {
					// Break ends only this loop; the exception is not rethrown, so any outer loop
					// carries on.
					break;
				} catch (TriggerFunctionContinueException exception) {
					// Do nothing, just continue
				}
			}
		} else if (Collection.class.isAssignableFrom(valueClass)) {
			// Iterating List or Set
			Collection<Object> collection = (Collection<Object>) result.value;
			for (Object value : collection) {
				try {
					// Collections carry no element type, so each element's type is resolved from
					// its runtime class, with NULLTYPE used for null entries. For a list [1,
					// null], the first element is assigned with the type resolved for Integer and
					// the second with NULLTYPE.
					variable.assignValue(value, (value != null) ? TypeFactory.resolveType(value.getClass(), context) : TypeFactory.NULLTYPE, context);
				} catch (ValueConversionException exception) {
					throw initException(new TriggerFunctionException(exception.getMessage(), exception));
				}
				try {
					this.repeatableBlock.execute(context);
				} catch (TriggerFunctionBreakException exception) {
					break;
				} catch (TriggerFunctionContinueException exception) {
					// Do nothing, just continue
				}
			}
		} else {
			// Any other value, including a non-array value whose declared type is ARRAY, is
			// rejected at the statement's position.
			throw initException(new TriggerFunctionException("Failed to iterate valriable of type '" + result.type.getName() + "'."));
		}
	}

	@Override
	protected void onValidate(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		this.iterableExpression = this.iterableExpression.compile(context);
		this.repeatableBlock.validate(context);
		try {
			// Checks that elements of the iterable's result type can be assigned to the declared
			// variable type; any error is repositioned to the iterable expression.
			this.iterableExpression.getResultType().validateIterate(variable.getType());
		} catch (TriggerFunctionException exception) {
			throw initException(exception, iterableExpression.getBeginPosition());
		}
	}

	@Override
	protected void onCompile(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		this.iterableExpression = this.iterableExpression.compile(context);
		this.repeatableBlock.compile(context);
	}

	public void reset(boolean withTransient) {
		super.reset(withTransient);
		this.variable.reset(withTransient);
	}

	public void toString(StringBuilder builder) {
		builder.append("for (");
		builder.append(this.variable.getType().getName()).append(" ").append(this.variable.getName());
		builder.append(":");
		this.iterableExpression.toString(builder);
		builder.append(")");
		this.repeatableBlock.toString(builder);
	}

}
