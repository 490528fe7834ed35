package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionException;

/**
 * Represents a trigger function statement.
 */
public interface Statement {

	/**
	 * Statement type enum.
	 */
	static enum StatementType {
		/** assignment, call or increment used as a statement */
		ASSIGNMENT,

		/** block of statements in curly brackets */
		BLOCK,

		/** break */
		BREAK,

		/** continue */
		CONTINUE,

		/** for (init; condition; step) */
		FOR,

		/** for (variable : iterable) */
		FOREACH,

		/** if / else if / else */
		IF,

		/** raise advisory */
		RAISE_ADVISORY,

		/** raise [event | advisory | exception] */
		RAISE_EVENT,

		/** return */
		RETURN,

		/** throw */
		THROW,

		/** try / catch / finally */
		TRY_CATCH,

		/** while */
		WHILE
	};

	/**
	 * Returns type of the statement.
	 *
	 * @return type of the statement
	 */
	StatementType getType();

	/**
	 * Executes the statement.
	 *
	 * @param context the trigger function context of the current execution
	 * @return result of the execution
	 * @throws TriggerFunctionException if the statement fails
	 */
	StatementResult execute(TriggerFunctionContext context) throws TriggerFunctionException;

	/**
	 * Validates the statement against the referenced types, dataspaces and services.
	 *
	 * @param context the trigger function context
	 * @throws TriggerFunctionException if the statement is not valid
	 */
	void validate(TriggerFunctionContext context) throws TriggerFunctionException;

	/**
	 * Compiles the expressions of the statement.
	 *
	 * @param context the trigger function context
	 * @throws TriggerFunctionException if the statement can't be compiled
	 */
	void compile(TriggerFunctionContext context) throws TriggerFunctionException;

	/**
	 * Writes the statement's script form to the builder.
	 *
	 * @param builder target builder
	 */
	void toString(StringBuilder builder);
}
