package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.mapper.SemanticMapperException;

/**
 * Statement node class.
 */
class EchoStatement extends AbstractStatement {
	
	/**
	 * Expression contains message passed to echo statement.
	 */
	Expression msg;
	
	/**
	 * EchoStatement constructor.
	 */
	EchoStatement() {
		super(StatementType.ECHO);
	}
	/**
	 * Sets message expression.
	 */
	public void setMessage(Expression expr) {
		msg = expr;
	}
	/**
	 * Executes statement expressions.
	 * @see Statement
	 */
	@Override
	public void execute(SemanticMapperContext ctx) throws SemanticMapperException {
		try {
			Object fieldValue = msg.evaluate(ctx);
			System.out.println("ECHO: " + fieldValue);
		} catch (Exception error) {
			throw new SemanticMapperException(3013, error.getMessage());
		}
	}
}
