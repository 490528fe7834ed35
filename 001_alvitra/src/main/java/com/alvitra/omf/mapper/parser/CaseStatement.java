package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.mapper.SemanticMapperException;

import java.util.ArrayList;
import java.util.List;

/**
 * Statement node class.
 */
public class CaseStatement extends AbstractStatement {
	
	/**
	 * Condition expression of the CASE statement.
	 */
	Expression conditionExpression = null;

	/**
	 * Statement expressions.
	 */
	List<Expression> expressions = new ArrayList<Expression>();
	
	/**
	 * Statements to be executed.
	 */
	List<Statement> statements = new ArrayList<Statement>();
	
	/**
	 * CaseStatement constructor.
	 */
	CaseStatement() {
		super(StatementType.CASE);
	}

	/**
	 * Sets condition expression.
	 */
	public void setConditionExpression(Expression expr) {
		conditionExpression = expr;
	}
	
	/**
	 * Adds expression and statement.
	 * 
	 * @param expr
	 * 		See Expression expression.
	 * @param stat
	 * 		See Statement statement. May be null if no code to be executed for expression.
	 */
	public void addCase(Expression expr, Statement stat) {
		expressions.add(expr);
		statements.add(stat);
	}

	/**
	 * Returns condition expression.
	 */
	public Expression getConditionExpression() {
		return conditionExpression;
	}

	/**
	 * Returns CASE expressions list.
	 */
	public List<Expression> getExpressions() {
		return expressions;
	}

	/**
	 * Returns expression by specified index. 
	 * @param index
	 * 		Expression index in the expressions list.
	 * @return
	 * 		See Expression expression.
	 */
	public Expression getExpression(int index) {
		return expressions.get(index);
	}
	
	/**
	 * Returns CASE statement list.
	 */
	public List<Statement> getStatements() {
		return statements;
	}
	
	/**
	 * Returns statement by specified index. 
	 * @param index
	 * 		Expression index in the statements list.
	 * @return
	 * 		See Statement statement.
	 */
	public Statement getStatement(int index) {
		return statements.get(index);
	}

	/**
	 * Returns number of cases.
	 * @return
	 * 		Number of cases specified in the CASE statement.
	 */
	public int getCasesNum() {
		return expressions.size();
	}

	/**
	 * Executes statement expressions.
	 * @see Statement
	 */
	@Override
	public void execute(SemanticMapperContext ctx) throws SemanticMapperException {
		// evaluate condition expression
		Object conditionValue = conditionExpression.evaluate(ctx);
		for (int i = 0; i < expressions.size(); i++) {
			if (expressions.get(i) == null) {
				throw new SemanticMapperException(3013, "Wrong expression is specified for CASE statement.");
			}
			Object expressionValue = expressions.get(i).evaluate(ctx);
			if (conditionValue.equals(expressionValue) && statements.get(i) != null) {
				statements.get(i).execute(ctx);
				break;
			}
		}
	}
}
