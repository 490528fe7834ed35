/*
 * Base for loop statements: the constructor marks each instance breakable and continuable, so
 * nested break and continue statements pass validation. Resetting it resets the repeated body
 * block when one is set.
 */
package com.alvitra.sef.evtrigger.function.statement;

abstract public class AbstractRepeatableStatement extends AbstractStatementWithErrorHandling {
	protected StatementBlock repeatableBlock;

	AbstractRepeatableStatement(StatementType statementType, AbstractStatement parent) {
		super(statementType, parent);
		setContinuable(true);
		setBreakable(true);
	}

	public void setRepeatableBlock(StatementBlock repeatableBlock) {
		this.repeatableBlock = repeatableBlock;
	}

	@Override
	public void reset(boolean withTransient) {
		if (repeatableBlock != null) {
			repeatableBlock.reset(withTransient);
		}
	}
}
