package com.alvitra.sef.evtrigger.function.fields;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;

import java.util.List;

/**
 * Right side of a dot operation: a field name, or a method name with its arguments. The dot
 * operation replaces it with a concrete accessor when it is compiled, so it is never evaluated
 * on its own.
 */
public class FieldMethodAccessExpression extends AbstractExpression {
	private String fieldName;
	/** Null for a field, the call arguments (possibly empty) for a method */
	private List<AbstractExpression> arguments = null;

	public FieldMethodAccessExpression(String fieldName) {
		super(Priority.PRIORITY1);
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean isMethod() {
		return arguments != null;
	}

	public List<AbstractExpression> getArguments() {
		return arguments;
	}

	public void setArguments(List<AbstractExpression> arguments) {
		this.arguments = arguments;
	}

	@Override
	public ValueAccessor evaluate(TriggerFunctionContext context) throws ExpressionExecutionException {
		throw new ExpressionExecutionException("Field or method '" + toString() + "' can't be evaluated without its parent.", this);
	}

	@Override
	public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
		if (arguments != null) {
			for (AbstractExpression argument : arguments) {
				argument.validate(context);
			}
		}
	}

	@Override
	protected AbstractExpression onCompile(TriggerFunctionContext context) throws ExpressionExecutionException {
		if (arguments != null) {
			// compile may return a different expression, so each slot is replaced.
			for (int i = 0; i < arguments.size(); i++) {
				arguments.set(i, arguments.get(i).compile(context));
			}
		}
		return this;
	}

	@Override
	protected void onToString(StringBuilder builder) {
		builder.append(fieldName);
		if (arguments != null) {
			builder.append("(");
			for (int i = 0; i < arguments.size(); i++) {
				if (i > 0) {
					builder.append(", ");
				}
				arguments.get(i).toString(builder);
			}
			builder.append(")");
		}
	}
}
