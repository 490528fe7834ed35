/*
 * Builds a URL value from a link string and an optional display name, each produced by a ToUrlLink
 * strategy: a nested query, a query that yields the name, or a plain expression. Resolution passes
 * column references and types down to both links, and resolveTypes gives the result the URL domain
 * type from the SYS schema. At evaluation the link string is computed first, then optional
 * responseFormat and responseMimeType parameters are appended to it, and the name is evaluated
 * only when a name link exists. getSQL renders the whole expression back as a toUrl call.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.DataspaceException;
import org.hsqldb.lib.HsqlList;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
import com.alvitra.sef.dataspace.DataspaceComponent;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.util.HashMap;
import java.util.Map;

public class ToUrlExpression extends Expression {
	
	/**
	 * link is required and used without a null check; linkName may be null, and the URL then
	 * carries a null name.
	 */
	private ToUrlLink link, linkName;
	/**
	 * Both are optional; when non-null, getValue appends each one verbatim as a query parameter
	 * and getSQL renders it as a quoted argument.
	 */
	private String responseFormat, mimeType; 
	
	public ToUrlExpression(ToUrlLink link, ToUrlLink linkName, String responseFormat, String mimeType) {
		super(1);
		this.link = link;
		this.linkName = linkName;
		this.responseFormat = responseFormat;
		this.mimeType = mimeType;
	}

	@Override
	public HsqlList resolveColumnReferences(Session session, RangeVariable[] rangeVars, int rangeCount, HsqlList unresolvedSet, boolean acceptsSequences) {
		link.resolveColumnReferences(session, rangeVars, rangeCount, unresolvedSet, acceptsSequences);
		if(linkName != null) {
			linkName.resolveColumnReferences(session, rangeVars, rangeCount, unresolvedSet, acceptsSequences);
		}
		return unresolvedSet;
	}

	@Override
	public void resolveTypes(Session session, Expression parent) {
		// The result type is the URL domain from the SYS schema, whatever types the links resolve
		// to.
		dataType = session.dataspaceStore.schemaManager.getDomainOrDistinctType("URL", "SYS", true);
		
		link.resolveTypes(session, parent);
		if(linkName != null) {
			linkName.resolveTypes(session, parent);
		}
	}

	@Override
	public Object getValue(Session session) {
		String uri = link.getValue(session);
		// Parameters are joined with &, as after the query link's /dsql?q= form; for example link
		// L with responseFormat X and mimeType Y gives L&responseFormat=X&responseMimeType=Y.
		if(this.responseFormat != null) {
			uri = uri + "&responseFormat=" + responseFormat;
		}
		if(this.mimeType != null) {
			uri = uri + "&responseMimeType=" + mimeType;
		}
		String name = ((linkName != null)? linkName.getValue(session): null);
		
		return new URL(uri, name);
	}

	@Override
	public String getSQL() {
		StringBuilder buffer = new StringBuilder();
		// For link SQL a, name SQL b and responseFormat f, the builder yields toUrl((a),(b), 'f').
		buffer.append("toUrl((").append(link.getSQL()).append(")");
		if(linkName != null) {
			buffer.append(",(").append(linkName.getSQL()).append(")");
		}
		if(responseFormat != null) {
			buffer.append(", '").append(responseFormat).append("'");
		}
		if(mimeType != null) {
			buffer.append(", '").append(mimeType).append("'");
		}
		buffer.append(")");
		return buffer.toString();
	}
	
	/**
	 * Strategy that produces one string operand: callers resolve column references, then types,
	 * then call getValue on each evaluation; getSQL renders the operand's source text.
	 */
	public interface ToUrlLink {
		public HsqlList resolveColumnReferences(Session session, RangeVariable[] rangeVars, int rangeCount, HsqlList unresolvedSet, boolean acceptsSequences);
		public void resolveTypes(Session session, Expression parent);
		public String getValue(Session session);
		public String getSQL();
	}
	
	public static class ToUrlLinkQuerySpecification implements ToUrlLink {
		
		private QuerySpecification querySpecification;
		
		public ToUrlLinkQuerySpecification(QuerySpecification querySpecification) {
			this.querySpecification = querySpecification;
		}

		@Override
		public HsqlList resolveColumnReferences(Session session, RangeVariable[] rangeVars, int rangeCount, HsqlList unresolvedSet, boolean acceptsSequences) {
			// Marks the subquery as returning a result and resolves it against the enclosing range
			// variables; the unresolved set is passed back unchanged.
			querySpecification.setReturningResult();
			querySpecification.resolve(session, rangeVars, null);
			return unresolvedSet;
		}

		@Override
		public void resolveTypes(Session session, Expression parent) {
		}

		@Override
		public String getValue(Session session) {
			// Outer references are swapped for constants first so the rendered SQL carries their
			// current values; the finally block restores them even if lookup or encoding throws,
			// so the query can be evaluated again for the next row.
			Map<Expression, Expression> querySpecificationReplaceMap = resolveExpressions(session, querySpecification);
			try {
				DataspaceComponent component = session.dataspaceStore.lookup(session.currentDataspace.getNameString());
				// With component type T and name N, the link becomes /ds/T.N/dsql?q= followed by
				// the URL-encoded SQL of the query.
				String dataspaceName = component.getType() + "." + component.getName();
				return "/ds/"+ dataspaceName + "/dsql?q=" + HTTPUtils.encodeString(querySpecification.getSQL());
			} finally {
				unresolveExpressions(querySpecification, querySpecificationReplaceMap);
			}
		}
		
		/**
		 * Replaces each unresolved expression of the query with a constant holding its value in
		 * the current session, and returns the original-to-replacement map needed to undo the
		 * swap; the map is empty when the query has none.
		 */
		protected Map<Expression, Expression> resolveExpressions(Session session, QuerySpecification query) {
			Map<Expression, Expression> replaceMap = new HashMap<Expression, Expression>();
			if (query.unresolvedExpressions != null) {
				for (int i = 0; i < query.unresolvedExpressions.size(); i++) {
					Expression expression = (Expression) query.unresolvedExpressions.get(i);
					// A duplicate entry in the unresolved list gets a single shared constant.
					if (!replaceMap.containsKey(expression)) {
						Expression valueExpression = new Expression(1);
						valueExpression.setDataType(session, expression.getDataType());
						valueExpression.setAsConstantValue(expression.getValue(session));
						// The alias is carried over so the rendered query keeps the same column
						// names.
						valueExpression.alias = expression.alias;
						replaceMap.put(expression, valueExpression);
					}
				}
				query.replaceExpressions(replaceMap);
			}
			return replaceMap;
		}
		
		/**
		 * Inverts the map so each constant is swapped back for the expression it replaced.
		 */
		protected void unresolveExpressions(QuerySpecification query, Map<Expression, Expression> replaceMap) {
			Map<Expression, Expression> reverseMap = new HashMap<Expression, Expression>();
			for(Map.Entry<Expression, Expression> entry: replaceMap.entrySet()) {
				reverseMap.put(entry.getValue(), entry.getKey());
			}
			query.replaceExpressions(reverseMap);
		}

		@Override
		public String getSQL() {
			return querySpecification.getSQL();
		}
	}

	public static class ToUrlLinkNameQuerySpecification implements ToUrlLink {
		
		private QuerySpecification nameQuerySpecification;
		
		public ToUrlLinkNameQuerySpecification(QuerySpecification nameQuerySpecification) {
			this.nameQuerySpecification = nameQuerySpecification;
		}

		@Override
		public HsqlList resolveColumnReferences(Session session, RangeVariable[] rangeVars, int rangeCount, HsqlList unresolvedSet, boolean acceptsSequences) {
			nameQuerySpecification.setReturningResult();
			nameQuerySpecification.resolve(session, rangeVars, null);
			// Resolution fails unless the name query yields exactly one column.
			if(nameQuerySpecification.getMetaData().getColumnCount() != 1) {
				throw new DataspaceException("Inner toUrl link name query result set contains more then 1 column.");
			}
			return unresolvedSet;
		}

		@Override
		public void resolveTypes(Session session, Expression parent) {
			nameQuerySpecification.resolveTypes(session);
		}

		@Override
		public String getValue(Session session) {
			Result r = nameQuerySpecification.getResult(session, 0);
			// The query runs on each evaluation and must return exactly one row; that row's single
			// value is converted to VARCHAR.
			if(r.getNavigator().getSize() != 1) {
				throw new DataspaceException("Inner toUrl link name query result set contains more then 1 row.");
			}
			return (String) Type.SQL_VARCHAR.convertToDefaultType(session, r.getSingleRowData()[0]);
		}

		@Override
		public String getSQL() {
			return nameQuerySpecification.getSQL();
		}
	}

	public static class ToUrlLinkExpression implements ToUrlLink {
		
		private Expression expression;
		
		public ToUrlLinkExpression(Expression expression) {
			this.expression = expression;
		}

		@Override
		public HsqlList resolveColumnReferences(Session session, RangeVariable[] rangeVars, int rangeCount, HsqlList unresolvedSet, boolean acceptsSequences) {
			expression.resolveColumnReferences(session, rangeVars, rangeCount, unresolvedSet, acceptsSequences);
			return unresolvedSet;
		}

		@Override
		public void resolveTypes(Session session, Expression parent) {
			expression.resolveTypes(session, parent);
			// Forces the operand's type to VARCHAR after resolution, and getValue also converts
			// the value to VARCHAR.
			expression.setDataType(session, Type.SQL_VARCHAR);
		}

		@Override
		public String getValue(Session session) {
			return (String)Type.SQL_VARCHAR.convertToDefaultType(session, expression.getValue(session));
		}

		@Override
		public String getSQL() {
			return expression.getSQL();
		}
	}

}
