/*
 * C-style loop assembled through setters. An optional init block runs once; then each round tests
 * the optional condition, runs the body, and runs the optional step block held in loopBlock. Break
 * and continue from the body arrive as exceptions, and a continue still runs the step block. Any
 * part may be null, and each phase skips the parts that are missing.
 */
package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionException;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

public class ForStatement extends AbstractRepeatableStatement {
	private StatementBlock initBlock;
	private AbstractExpression condition;
	private StatementBlock loopBlock;

	public ForStatement(AbstractStatement parent) {
		super(StatementType.FOR, parent);
	}

	public void setInitBlock(StatementBlock initBlock) {
		this.initBlock = initBlock;
	}

	public void setCondition(AbstractExpression condition) {
		this.condition = condition;
	}

	public void setLoopBlock(StatementBlock loopBlock) {
		this.loopBlock = loopBlock;
	}

	@Override
	protected void onExecute(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		if (initBlock != null) {
			initBlock.execute(context);
		}
		while (true) {
			if (condition != null) {
				// With no condition, as in for(;;), only a break or a thrown exception ends the
				// loop.
				Object value = condition.evaluateValueType(context).value;
				if (value instanceof Boolean) {
					if (!((Boolean) value)) {
						break;
					}
				}
			}
			try {
				if (repeatableBlock != null) {
					repeatableBlock.execute(context);
				}
			} catch (TriggerFunctionBreakException exception) {
				// A break skips the step block, while a continue falls through to it. For example,
				// for(i=0;i<3;i++){continue;} still increments i and stops after three rounds.
				break;
			} catch (TriggerFunctionContinueException exception) {
				// Do nothing, just continue
			}
			if (loopBlock != null) {
				loopBlock.execute(context);
			}
		}
	}

	@Override
	protected void onValidate(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		if (initBlock != null) {
			initBlock.validate(context);
		}

		if (condition != null) {
			condition.validate(context);
			// Compared by identity with the shared BOOLEAN type instance, so the condition's
			// result type must be exactly that instance.
			if (condition.getResultType() != TypeFactory.BOOLEAN) {
				throw initException(new TriggerFunctionException("FOR condition should return type BOOLEAN, but returns " + condition.getResultType().getName()), condition.getBeginPosition());
			}
		}

		if (loopBlock != null) {
			loopBlock.validate(context);
		}

		if (repeatableBlock != null) {
			repeatableBlock.validate(context);
		}
	}

	@Override
	protected void onCompile(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		if (initBlock != null) {
			initBlock.compile(context);
		}
		if (condition != null) {
			// Only the condition is replaced by a compiled expression; the blocks compile in
			// place.
			condition = condition.compile(context);
		}
		if (loopBlock != null) {
			loopBlock.compile(context);
		}
		if (repeatableBlock != null) {
			repeatableBlock.compile(context);
		}
	}

	/**
	 * super.reset resets the body block; this adds the init and step blocks.
	 */
	public void reset(boolean withTransient) {
		super.reset(withTransient);
		if (initBlock != null) {
			initBlock.reset(withTransient);
		}
		if (loopBlock != null) {
			loopBlock.reset(withTransient);
		}
	}

	public void toString(StringBuilder builder) {
		builder.append("for (");
		if (initBlock != null) {
			initBlock.toString(builder);
		}
		builder.append(";");
		if (condition != null) {
			condition.toString(builder);
		}
		builder.append(";");
		if (loopBlock != null) {
			loopBlock.toString(builder);
		}
		builder.append(")");
		if (repeatableBlock != null) {
			repeatableBlock.toString(builder);
		} else {
			// There has to be something after this statement
			builder.append(";\n");
		}
	}

}
