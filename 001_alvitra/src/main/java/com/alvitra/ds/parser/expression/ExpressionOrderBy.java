/*
 * Wraps one sort-key expression for ORDER BY and records whether the sort is descending, plus a
 * nulls-last flag. The node takes over the operand's collation and evaluates straight to the
 * operand's value. `resolveTypes` copies the operand's type and rejects a collation that is paired
 * with a non-character type.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.session.Session;

import java.util.LinkedHashMap;
import java.util.Map;

/** 
 * Expression class denoting an ORDER BY expression.
 */
public class ExpressionOrderBy extends Expression {
	private boolean isDescending;
	private boolean isNullsLast;

	/**
	 * Takes the collation off the operand and keeps it on this node, so only this node checks it
	 * and renders it.
	 */
	public ExpressionOrderBy(Expression e) {
		super(94);
		nodes = new Expression[1];
		nodes[0] = e;
		collation = e.collation;
		e.collation = null;
	}

	public void setDescending() {
		isDescending = true;
	}

	boolean isDescending() {
		return isDescending;
	}

	public void setNullsLast(boolean value) {
		isNullsLast = value;
	}

	boolean isNullsLast() {
		return isNullsLast;
	}

	public Object getValue(Session session) {
		return nodes[0].getValue(session);
	}

	public void resolveTypes(Session session, Expression parent) {
		nodes[0].resolveTypes(session, parent);
		// An operand that is still an unresolved parameter has no type to sort by, so it fails
		// with error 5567.
		if( nodes[0].isUnresolvedParam() ) {
            throw com.alvitra.ds.error.Error.error(5567);
		}
		dataType = nodes[0].dataType;
		// A collation only applies to character data, so any other resolved type fails with error
		// 4650.
		if ( collation != null && !dataType.isCharacterType() ) {
			throw com.alvitra.ds.error.Error.error(4650, collation.getObjectName().statementName);
		}
	}
	
	public String getSQL() {
		StringBuffer sb = new StringBuffer();
		sb.append("ORDER").append(' ').append("BY").append(' ');
		// Uses the operand's alias when it has one, instead of repeating the full expression.
		if ( nodes[0].alias != null ) {
			sb.append(nodes[0].alias.name);
		} else {
			sb.append(nodes[0].getSQL());
		}
		if ( collation != null ) {
			sb.append(' ').append(collation.getObjectName().getSchemaQualifiedStatementName());
		}
		if ( isDescending ) sb.append(' ').append("DESC");
		return sb.toString();
	}
	
	@Override
	public Map<String, Object> describeJson(Session session) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("orderBy", getLeftNode().describeJson(session));
		result.put("isDesc", isDescending);
		return result;
	}

	@Override
	public String describe(Session session, int blanks) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0 ; i < blanks; i++)
			sb.append(' ');
		// "DESC" is added after the operand's description, followed by a space.
		sb.append(getLeftNode().describe(session,blanks));
		if ( isDescending )
			sb.append("DESC").append(' ');
		return sb.toString();
	}
}
