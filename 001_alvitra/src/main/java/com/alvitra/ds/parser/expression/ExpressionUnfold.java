/*
 * Represents UNFOLD applied to one operand, together with the list of facets column names it
 * names. Evaluation returns only the operand's unwrapped value, and the column names take no part
 * in it. The names appear in `getSQL` and `describe`, each quoted where needed, and `describeJson`
 * lists them as given. `getFacetsColumnNames` exposes the same list that was passed to the
 * constructor.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.OtherTypeWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 
 * UNFOLD expression: evaluates to the unwrapped value of its operand and
 * carries the names of the facets columns to unfold it into.
 */
public class ExpressionUnfold extends Expression {
	
	private List<String> facetsColumnNames;
	
	public ExpressionUnfold(Expression expression, List<String> facetsColumnNames) {
		super(26);
		// The list is kept as passed in, not copied, so later changes to it show up here.
		this.facetsColumnNames = facetsColumnNames;
		nodes = new Expression[1];
		nodes[0] = expression;
	}

	public Object getValue(Session session) {
		// Any `OtherTypeWrapper` around the operand's value is removed, so consumers get the plain
		// object.
		return OtherTypeWrapper.unwrap(nodes[0].getValue(session));
	}

	@Override
	public String getSQL() {
		StringBuilder builder = new StringBuilder(64);
		// For example, operand x with columns a and b renders as "UNFOLD(x, a, b)", with quotes
		// added only where a name needs them.
		builder.append("UNFOLD").append("(").append(nodes[0].getSQL());
		for (String column : facetsColumnNames) {
			builder.append(", ").append(NameManager.quoteNameIfNeeded(column));
		}
		builder.append(")");
		return builder.toString();
	}

	@Override
	public Map<String, Object> describeJson(Session session) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("opType", "UNFOLD");
		result.put("facets", nodes[0].describeJson(session));
		// A copy is given, so the description never shares this node's list.
		result.put("facetsColumnNames", new ArrayList<>(facetsColumnNames));
		return result;
	}

	@Override
	public String describe(Session session, int blanks) {
		StringBuilder builder = new StringBuilder(64);
		builder.append('\n');
		for (int i = 0; i < blanks; i++) 
			builder.append(' ');
		builder.append("UNFOLD");
		builder.append(" facets=[");
		builder.append(nodes[0].describe(session, blanks + 1));
		for (String column : facetsColumnNames) {
			builder.append(", ").append(NameManager.quoteNameIfNeeded(column));
		}
		builder.append(']');
		return builder.toString();
	}

	public List<String> getFacetsColumnNames() {
		return facetsColumnNames;
	}


}
