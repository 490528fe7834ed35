package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionException;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

import java.util.ArrayList;
import java.util.List;

/**
 * Block of statements, run in order. Each block has its own variable scope. The root block (no
 * parent) holds the context shared by the whole trigger function, gives the system variables
 * their values before it runs and ends the function on a return statement.
 */
public class StatementBlock extends AbstractStatement {

	private List<AbstractStatement> statements = new ArrayList<AbstractStatement>();
	private StatementContext statementContext;

	/**
	 * Creates the root block of a trigger function.
	 *
	 * @param script source of the trigger function
	 */
	public StatementBlock(String script) {
		super(StatementType.BLOCK, null);
		this.statementContext = new StatementContext(script);
	}

	/**
	 * Creates a nested block; its variables are visible only inside it.
	 *
	 * @param parent enclosing statement
	 */
	public StatementBlock(AbstractStatement parent) {
		super(StatementType.BLOCK, parent);
		this.statementContext = new StatementContext(parent.getStatementContext());
	}

	@Override
	public StatementContext getStatementContext() {
		return statementContext;
	}

	public VariablePool getVariablePool() {
		return statementContext.getVariablePool();
	}

	public void addStatement(AbstractStatement statement) {
		statements.add(statement);
	}

	public int getStatementsCount() {
		return statements.size();
	}

	/**
	 * Assigns the current values of the system variables (such as the actionable event) that the
	 * block's expressions use.
	 *
	 * @param context context holding the system variable values
	 * @throws TriggerFunctionException if a value can't be assigned
	 */
	public void initializeVariables(TriggerFunctionContext context) throws TriggerFunctionException {
		for (Variable variable : getVariablePool().listSystemVariables()) {
			if (context.existsSystemVariableValue(variable.getName())) {
				try {
					// The value was checked against the variable's type when it was set into the
					// context.
					variable.assignValue(context.getSystemVariableValue(variable.getName()), variable.getType(), context);
				} catch (ValueConversionException | ExpressionExecutionException exception) {
					throw new TriggerFunctionException("Failed to initialize system variable '" + variable.getName() + "'. Cause: "
							+ exception.getMessage(), exception);
				}
			}
		}
	}

	@Override
	public StatementResult execute(TriggerFunctionContext context) throws TriggerFunctionException {
		if (isRootBlock()) {
			initializeVariables(context);
			try {
				executeStatements(context);
			} catch (ReturnStatement.ReturnException exception) {
				// A return anywhere in the function ends it here.
				return StatementResult.RETURN;
			}
		} else {
			executeStatements(context);
		}
		return StatementResult.OK;
	}

	private void executeStatements(TriggerFunctionContext context) throws TriggerFunctionException {
		for (AbstractStatement statement : statements) {
			statement.execute(context);
		}
	}

	@Override
	public void validate(TriggerFunctionContext context) throws TriggerFunctionException {
		for (AbstractStatement statement : statements) {
			statement.validate(context);
		}
	}

	@Override
	public void compile(TriggerFunctionContext context) throws TriggerFunctionException {
		for (AbstractStatement statement : statements) {
			statement.compile(context);
		}
	}

	/**
	 * Resets the statements and the variables of this block. Transient variables keep their values
	 * unless withTransient is true.
	 */
	@Override
	public void reset(boolean withTransient) {
		for (AbstractStatement statement : statements) {
			statement.reset(withTransient);
		}
		getVariablePool().resetVariales(withTransient);
	}

	@Override
	public void toString(StringBuilder builder) {
		builder.append("{\n");
		for (Variable variable : getVariablePool().listVariables()) {
			builder.append(variable.toString()).append("\n");
		}
		for (AbstractStatement statement : statements) {
			statement.toString(builder);
			builder.append("\n");
		}
		builder.append("}\n");
	}
}
