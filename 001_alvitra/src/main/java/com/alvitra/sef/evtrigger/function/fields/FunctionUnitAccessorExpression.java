/*
 * Resolves a call written as `unit.name(args)`, where the left side evaluates to a functions unit.
 * At evaluation the unit is asked for the named function, this node's arguments, source span and
 * parent links are copied onto that function, and the function is then compiled, validated and
 * evaluated. Its value accessor is returned. Compilation does nothing, so the lookup runs again on
 * every evaluate. Completion and type narrowing choose the unit without evaluating anything.
 * Completion prefers a variable's stored unit or the dataspace default, and narrowing uses the
 * unit created under the name "SYS".
 */
package com.alvitra.sef.evtrigger.function.fields;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.expression.VariableAccessorExpression;
import com.alvitra.sef.evtrigger.function.expression.function.AbstractFunctionExpression;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnit;
import com.alvitra.sef.evtrigger.function.expression.function.SysFunctionsUnit;
import com.alvitra.sef.evtrigger.function.statement.Variable;
import com.alvitra.sef.evtrigger.function.types.DataspaceFunctionUnitType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.slex.lang.completion.DSLCompletion;

import java.io.Closeable;
import java.io.IOException;

public class FunctionUnitAccessorExpression extends AbstractExpression {
	/**
	 * Left side of the dot; at evaluation its value must be a FunctionsUnit, or the cast in
	 * evaluate throws ClassCastException.
	 */
	private AbstractExpression parentExpression;
	/**
	 * Supplies both the function name looked up in the unit and the argument list handed to the
	 * found function.
	 */
	private FieldMethodAccessExpression fieldMethod;
	
	/**
	 * Constructor.
	 * @param parentExpression
	 * @param fieldMethod
	 */
	public FunctionUnitAccessorExpression(AbstractExpression parentExpression, FieldMethodAccessExpression fieldMethod) {
		super(Priority.PRIORITY1);
		this.parentExpression = parentExpression;
		this.fieldMethod = fieldMethod;
		// Stays a generic object type, because evaluate returns the found function's own accessor
		// instead of one typed by this node.
		setResultType(TypeFactory.createObjectType());
	}

	@Override
	protected AbstractExpression onCompile(TriggerFunctionContext context) throws ExpressionExecutionException {
		// Neither the parent nor the arguments are compiled here; the function is resolved lazily
		// in evaluate.
		return this;
	}
	
	/** {@inheritDoc} */
	@Override
	public ValueAccessor evaluate(TriggerFunctionContext context) throws ExpressionExecutionException {
		FunctionsUnit functionsUnit = (FunctionsUnit) parentExpression.evaluateValueType(context).value;
		AbstractFunctionExpression functionExpression = functionsUnit.lookupFunction(fieldMethod.getFieldName(), context);
		if (functionExpression == null)
			throw new ExpressionExecutionException(
					"Function '" + fieldMethod.toString() + "' not found.", this);
		// The found function takes over this node's arguments, source span, block and parent, so
		// it behaves as if it stood in this node's place.
		functionExpression.setArguments(fieldMethod.getArguments());
		functionExpression.setBeginEndPositions(getBeginPosition(), getEndPosition());
		functionExpression.setParentBlock(getParentBlock());
		functionExpression.setParentExpression(getParentExpression());
		// Compile must come before validate and evaluate, matching the order used for other
		// expressions.
		functionExpression.compile(context);
		functionExpression.validate(context);
		return functionExpression.evaluate(context);
	}
	
	/** {@inheritDoc} */
	@Override
	public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
		parentExpression.validate(context);
		fieldMethod.validate(context);
	}

	/** {@inheritDoc} */
	@Override
	public DSLCompletion complete(TriggerFunctionContext context) throws ExpressionExecutionException {
		FunctionsUnit functionsUnit = null;
		// Variables give their current value when it is already a unit, or else the statement
		// context's default dataspace unit when declared with the dataspace unit type; other
		// parents use the SYS unit.
		if (parentExpression instanceof VariableAccessorExpression) {
			Variable variable = ((VariableAccessorExpression)parentExpression).getVariable();
			if (variable.isInitialized() && variable.getValue() instanceof FunctionsUnit)
				functionsUnit = (FunctionsUnit) variable.getValue();
			if (functionsUnit == null && variable.getType() instanceof DataspaceFunctionUnitType) 
				functionsUnit = parentExpression.getParentBlock().getStatementContext().getDefaultDataspaceFunctionsUnit();
		} else
			functionsUnit = SysFunctionsUnit.LookupFunction.createFunctionUnit(parentExpression, "SYS");
	
		if (functionsUnit == null)
			throw new ExpressionExecutionException(
					"Function unit '" + parentExpression.getResultType().getType().toString() + "' doesn't support autocompletion.", this);
		// The finally block closes Closeable units even when completion throws, and ignores any
		// IOException from close.
		try {
			return functionsUnit.complete(context, fieldMethod.getFieldName());
		} finally {
			if (functionsUnit instanceof Closeable)
				try {
					((Closeable)functionsUnit).close();
				} catch (IOException e) {}
		}
	}

	/**
	 * Returns null when no SYS unit or function is found or when any exception occurs; otherwise
	 * it delegates narrowing to the function.
	 */
	public Type<?> narrowTypeFor(Type<?> checkedType, TriggerFunctionContext context) {
		// Get the sys function unit.
		try {
			FunctionsUnit functionsUnit = SysFunctionsUnit.LookupFunction.createFunctionUnit(parentExpression, "SYS");
			if (functionsUnit == null)
				return null;
			// Get the function.
			AbstractFunctionExpression function = functionsUnit.lookupFunction(fieldMethod.getFieldName(), context);
			if (function == null)
				return null;
			return function.narrowTypeFor(checkedType);
		} catch (Exception e) {}
		return null;
	}
	/** {@inheritDoc} */
	@Override
	protected void onToString(StringBuilder builder) {
		parentExpression.toString(builder);
		builder.append(".");
		fieldMethod.toString(builder);
	}

}
