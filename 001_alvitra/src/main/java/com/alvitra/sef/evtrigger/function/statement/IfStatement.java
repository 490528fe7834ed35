/*
 * Conditional chain of if and else-if branches with an optional else, built by calling
 * addConditionBlock in source order and then setElseBlock. Execution tests the conditions in list
 * order and runs only the first branch whose condition yields Boolean true, falling back to the
 * else block. Validation requires each condition to have the BOOLEAN result type, and compile
 * replaces each condition with its compiled form inside its pair.
 */
package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionException;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

import java.util.ArrayList;
import java.util.List;

public class IfStatement extends AbstractStatementWithErrorHandling {

	/**
	 * List order is both the evaluation order and the printing order: toString prints the first
	 * entry as if and the rest as else if.
	 */
	private List<Pair<AbstractExpression, StatementBlock>> conditionsBlocks = new ArrayList<Pair<AbstractExpression, StatementBlock>>();
	private StatementBlock elseBlock = null;

	public IfStatement(AbstractStatement parent) {
		super(StatementType.IF, parent);
	}

	public void addConditionBlock(AbstractExpression condition, StatementBlock block) {
		conditionsBlocks.add(new Pair<AbstractExpression, StatementBlock>(condition, block));
	}

	public void setElseBlock(StatementBlock elseBlock) {
		this.elseBlock = elseBlock;
	}

	@Override
	protected void onExecute(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		for (Pair<AbstractExpression, StatementBlock> pair : conditionsBlocks) {
			Object value = pair.first.evaluateValueType(context).value;
			if (value instanceof Boolean) {
				if (((Boolean) value).booleanValue()) {
					pair.second.execute(context);
					// Returning here means later conditions are never evaluated and the else block
					// is skipped.
					return;
				}
			}
		}
		if (this.elseBlock != null) {
			this.elseBlock.execute(context);
		}
	}

	@Override
	protected void onValidate(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		for (Pair<AbstractExpression, StatementBlock> pair : conditionsBlocks) {
			pair.first.validate(context);
			pair.second.validate(context);
			// The type check runs after both the condition and its block validate, so errors
			// inside the block are reported before a wrongly typed condition.
			if (pair.first.getResultType() != TypeFactory.BOOLEAN) {
				throw initException(new TriggerFunctionException("IF condition should return type BOOLEAN, but returns " + pair.first.getResultType().getName()), pair.first.getBeginPosition());
			}
		}
		if (this.elseBlock != null) {
			this.elseBlock.validate(context);
		}
	}

	@Override
	protected void onCompile(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		for (Pair<AbstractExpression, StatementBlock> pair : conditionsBlocks) {
			// Compiling condition replaces expression
			pair.first = pair.first.compile(context);
			pair.second.compile(context);
		}
		if (this.elseBlock != null) {
			this.elseBlock.compile(context);
		}
	}

	public void reset(boolean withTransient) {
		super.reset(withTransient);
		for (Pair<AbstractExpression, StatementBlock> pair : conditionsBlocks) {
			// Conditions are not reset; only the branch blocks and the else block are.
			pair.second.reset(withTransient);
		}
		if (this.elseBlock != null) {
			this.elseBlock.reset(withTransient);
		}
	}

	public void toString(StringBuilder builder) {
		boolean first = true;
		for (Pair<AbstractExpression, StatementBlock> pair : conditionsBlocks) {
			if (first) {
				builder.append("if (");
			} else {
				builder.append("else if (");
			}
			first = false;
			pair.first.toString(builder);
			builder.append(")");
			pair.second.toString(builder);
		}
		if (this.elseBlock != null) {
			builder.append("else");
			this.elseBlock.toString(builder);
		}
	}

}
