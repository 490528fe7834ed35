package com.alvitra.omf.mapper.parser;

/**
 * Abstract statement.
 * Represents semantic mapping statement node in AST.
 */
abstract class AbstractStatement implements Statement {
	/**
	 * Statement type.
	 */
	protected StatementType type;
	/**
	 * AbstractStatement constructor.
	 * 
	 * @param type
	 * 		See StatementType
	 */
	AbstractStatement(StatementType type) {
		this.type = type;
	}
	/**
	 * @see Statement
	 */
	@Override
	public StatementType getType() {
		return type;
	}
}
