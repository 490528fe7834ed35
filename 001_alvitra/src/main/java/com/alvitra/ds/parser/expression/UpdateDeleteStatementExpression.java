/*
 * Wraps an update or delete statement as an integer-valued expression: resolveTypes resolves the
 * statement, and each getValue call executes it again and returns the update count. Column
 * resolution adds nothing to the unresolved set.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.DataspaceException;
import org.hsqldb.lib.HsqlList;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.NumberType;

public class UpdateDeleteStatementExpression extends Expression {
	
	private Statement statement;
	
	public UpdateDeleteStatementExpression(Statement statement) {
		super(1);
		this.statement = statement;
	}

	@Override
	public HsqlList resolveColumnReferences(Session session, RangeVariable[] rangeVars, int rangeCount, HsqlList unresolvedSet, boolean acceptsSequences) {
		return unresolvedSet;
	}

	@Override
	public void resolveTypes(final Session session, Expression parent) {
		statement.resolve(session);
		dataType = NumberType.SQL_INTEGER;
	}
	
	@Override
	public Object getValue(Session session) {
		Result result = getResult(session);
		// An error result rethrows its own exception when it has one; otherwise a
		// DataspaceException is raised with the result's main string.
		if (result.isError()) {
			if(result.getException() != null) {
				throw result.getException();
			}
			throw new DataspaceException("Deletion error: " + result.getMainString());
		}
		return result.getUpdateCount();
	}
	
	@Override
	public Result getResult(Session session) {
		Result result = statement.execute(session);
		return result;
	}
	
	@Override
	public String getSQL() {
		return statement.getSQL();
	}
}
