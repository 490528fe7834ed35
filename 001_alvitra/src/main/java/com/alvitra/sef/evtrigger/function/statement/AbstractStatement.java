/*
 * Common base of statements arranged as a tree, where each statement keeps its type and its
 * parent. The statement context, breakability and continuability are all found by walking up the
 * parent links until some statement answers.
 */
package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.sef.evtrigger.function.AbstractPositional;

abstract public class AbstractStatement extends AbstractPositional implements Statement {

	private StatementType type;
	private AbstractStatement parent;
	private boolean isBreakable = false;
	private boolean isContinuable = false;

	AbstractStatement(StatementType type, AbstractStatement parent) {
		this.type = type;
		this.parent = parent;
	}

	public StatementType getType() {
		return type;
	}

	public StatementContext getStatementContext() {
		// Delegates upward, so a statement with no parent has to override this; otherwise the call
		// would dereference null.
		return parent.getStatementContext();
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		this.toString(builder);
		return builder.toString();
	}

	public boolean isBreakable() {
		// A flag set on this statement wins; otherwise the nearest ancestor answers. A break
		// inside an if inside a loop is therefore accepted, because the loop sets the flag.
		if (isBreakable) {
			return isBreakable;
		} else if (parent != null) {
			return parent.isBreakable();
		} else {
			return false;
		}
	}

	protected void setBreakable(boolean isBreakable) {
		this.isBreakable = isBreakable;
	}

	public boolean isContinuable() {
		if (isContinuable) {
			return isContinuable;
		} else if (parent != null) {
			return parent.isContinuable();
		} else {
			return false;
		}
	}

	protected void setContinuable(boolean isContinuable) {
		this.isContinuable = isContinuable;
	}

	public AbstractStatement getParent() {
		return parent;
	}

	public boolean isRootBlock() {
		return (parent == null);
	}

	public void reset(boolean withTransient) {
	}

}
