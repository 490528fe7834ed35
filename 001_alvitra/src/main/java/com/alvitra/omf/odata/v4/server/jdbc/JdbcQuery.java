/*
 * Assembles one SQL select statement for an OData read. A caller takes a Builder from builder(),
 * then chains setters for the table, the request options (usually through uri), optional keys, a
 * count flag and an optional join. It must call select() before build(), because build appends the
 * operation field as the first word of the statement. build() writes the select list and the from
 * clause, then an optional join, then either a key equality clause or the filter, order by, limit
 * and offset clauses, and wraps the text in a JdbcQuery whose only accessor is getSql.
 */
package com.alvitra.omf.odata.v4.server.jdbc;

import com.alvitra.ds.NameManager;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceProperty;
import org.apache.olingo.server.api.uri.queryoption.FilterOption;
import org.apache.olingo.server.api.uri.queryoption.OrderByItem;
import org.apache.olingo.server.api.uri.queryoption.OrderByOption;
import org.apache.olingo.server.api.uri.queryoption.SelectItem;
import org.apache.olingo.server.api.uri.queryoption.SelectOption;
import org.apache.olingo.server.api.uri.queryoption.SkipOption;
import org.apache.olingo.server.api.uri.queryoption.TopOption;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitException;
import org.apache.olingo.server.core.serializer.utils.ExpandSelectHelper;
import org.apache.olingo.server.core.uri.queryoption.expression.MemberImpl;

import java.util.List;
import java.util.Locale;

/**
 * This is a simple class that generate SQL query.
 */
public class JdbcQuery
{
	// the final query
	private String sqlQuery;

	/**
	 * Private, so a JdbcQuery is created only by Builder.build.
	 */
	private JdbcQuery(String sqlQuery)
	{
		this.sqlQuery = sqlQuery;
	}

	public String getSql()
	{
		return sqlQuery;
	}

	/**
	 * Describes one join for the join variant of build: the right table and its alias, the column
	 * pair, an extra trailing expression and the join keyword. Setters return this for chaining,
	 * and build reads the fields directly.
	 */
	public static class AspectFacetJoin
	{
		private String rightTableName;
		private String rightTableAlias;

		private String leftTableColumn;
		private String rightTableColumn;

		private String joinExpression;
		private String joinType;

		public String getRightTableName()
		{
			return rightTableName;
		}

		public AspectFacetJoin setRightTableName(String rightTableName)
		{
			this.rightTableName = rightTableName;
			return this;
		}

		public String getRightTableAlias()
		{
			return rightTableAlias;
		}

		public AspectFacetJoin setRightTableAlias(String rightTableAlias)
		{
			this.rightTableAlias = rightTableAlias;
			return this;
		}

		public String getLeftTableColumn()
		{
			return leftTableColumn;
		}

		public AspectFacetJoin setLeftTableColumn(String leftTableColumn)
		{
			this.leftTableColumn = leftTableColumn;
			return this;
		}

		public String getRightTableColumn()
		{
			return rightTableColumn;
		}

		public AspectFacetJoin setRightTableColumn(String rightTableColumn)
		{
			this.rightTableColumn = rightTableColumn;
			return this;
		}

		public String getJoinExpression()
		{
			return joinExpression;
		}

		public AspectFacetJoin setJoinExpression(String joinExpression)
		{
			this.joinExpression = joinExpression;
			return this;
		}

		public String getJoinType()
		{
			return joinType;
		}

		public AspectFacetJoin setJoinType(String joinType)
		{
			this.joinType = joinType;
			return this;
		}

	}

	/**
	 * The SQL query builder
	 */
	public static class Builder
	{
		/**
		 * Set only by select(). build appends it as the first word of the statement.
		 */
		private String operation;
		private String tableName;
		private String tableAlias;

		/**
		 * -1 means "not set", and then the limit or offset clause is omitted. For example, top 10
		 * and skip 20 append " limit 10 offset 20", in that order.
		 */
		private int skip = -1;
		private int top = -1;

		private SelectOption select;
		private OrderByOption orderBy;
		private FilterOption filter;

		/**
		 * A non-null list switches build into key lookup mode, where filter, order by, top and
		 * skip are not applied.
		 */
		private List<UriParameter> keys;

		private AspectFacetJoin aspectFacetJoin;

		/**
		 * When true, the select list becomes count(*), or count(column) for each selected column.
		 */
		private boolean count = false;

		private void Builder()
		{
		}

		public Builder select()
		{
			operation = "select";
			return this;
		}

		public Builder from(String tableName)
		{
			this.tableName = tableName;
			return this;
		}

		public Builder from(String tableName, String tableAlias)
		{
			this.tableName = tableName;
			this.tableAlias = tableAlias;
			return this;
		}

		public Builder count(boolean count)
		{
			this.count = count;
			return this;
		}

		/**
		 * A null option leaves the current value, so uri() does not erase an earlier top(int). The
		 * same holds for skip.
		 */
		public Builder top(TopOption top)
		{
			if (top != null) top(top.getValue());
			return this;
		}

		public Builder top(int top)
		{
			this.top = top;
			return this;
		}

		public Builder skip(SkipOption skip)
		{
			if (skip != null) skip(skip.getValue());
			return this;
		}

		public Builder skip(int skip)
		{
			this.skip = skip;
			return this;
		}

		public Builder orderBy(OrderByOption orderBy)
		{
			this.orderBy = orderBy;
			return this;
		}

		public Builder select(SelectOption select)
		{
			this.select = select;
			return this;
		}

		public Builder filter(FilterOption filter)
		{
			this.filter = filter;
			return this;
		}

		public Builder keys(List<UriParameter> keys)
		{
			this.keys = keys;
			return this;
		}

		/**
		 * Copies the five query options from the request. Select, order by and filter are
		 * overwritten even when null, while top and skip change only when present. Table, keys,
		 * count and join are left as set.
		 */
		public Builder uri(UriInfo uriInfo)
		{
			select(uriInfo.getSelectOption());
			orderBy(uriInfo.getOrderByOption());
			top(uriInfo.getTopOption());
			skip(uriInfo.getSkipOption());
			filter(uriInfo.getFilterOption());

			return this;
		}

		public Builder aspectFacetJoin(AspectFacetJoin aspectFacetJoin)
		{
			this.aspectFacetJoin = aspectFacetJoin;
			return this;
		}

		public JdbcQuery build() throws ODataApplicationException
		{
			// Without a join description, the plain single-table form is built.
			if (aspectFacetJoin == null) { return buildSelectQuery(); }

			return buildSelectAspectFacetJoinQuery();
		}

		private JdbcQuery buildSelectQuery() throws ODataApplicationException
		{
			StringBuilder builder = new StringBuilder();

			// select
			builder.append(operation);

			buildSelect(builder, count);

			// The table name always goes through NameManager.quoteName. The alias is appended as
			// given, after "as".
			builder.append(" from ").append(NameManager.quoteName(tableName));
			if (tableAlias != null) builder.append(" as ").append(tableAlias);

			// A key lookup returns one entity, so paging, ordering and filtering apply only to
			// collection reads.
			if (keys == null)
			{
				buildFilter(builder);
				buildOrderBy(builder);

				if (top != -1) builder.append(" limit ").append(top);

				if (skip != -1) builder.append(" offset ").append(skip);
			}
			else
			{
				buildKeys(builder);
			}

			return new JdbcQuery(builder.toString());
		}

		private JdbcQuery buildSelectAspectFacetJoinQuery() throws ODataApplicationException
		{
			StringBuilder builder = new StringBuilder();

			// select
			builder.append(operation);

			buildSelect(builder, count);

			// This path appends tableAlias unconditionally and uses it to qualify the join
			// columns, so the table should be set with from(name, alias). Join table names and
			// aliases are appended as given, without quoting.
			builder.append(" from ").append(NameManager.quoteName(tableName)).append(" ").append(tableAlias);

			// joinType supplies the keyword before "join"; for example, "left" yields " left join
			// ".
			builder.append(" ").append(aspectFacetJoin.joinType).append(" join ");

			builder.append(" ").append(aspectFacetJoin.rightTableName).append(" ").append(aspectFacetJoin.rightTableAlias);

			builder.append(" ").append(" on ").append(tableAlias).append(".").append(aspectFacetJoin.leftTableColumn).append(",").append(aspectFacetJoin.rightTableAlias).append(".").append(aspectFacetJoin.rightTableColumn).append(" ").append(aspectFacetJoin.joinExpression);

			// keys
			if (keys == null)
			{
				buildFilter(builder);
				buildOrderBy(builder);

				if (top != -1) builder.append(" limit ").append(top);

				if (skip != -1) builder.append(" offset ").append(skip);
			}
			else
			{
				buildKeys(builder);
			}

			return new JdbcQuery(builder.toString());
		}

		// null means select all
		private void buildSelect(StringBuilder builder, boolean isCount)
		{
			// With no select list, or one Olingo's helper treats as selecting everything, the list
			// is *, or count(*) when counting.
			if (ExpandSelectHelper.isAll(select))
			{
				builder.append(count ? " count(*) " : " * ");
			}
			else
			{
				boolean needComma = false;
				for (SelectItem item : select.getSelectItems())
				{
					// Only the first segment of each select path is read. Items whose first
					// segment is not a property are skipped, and needComma keeps commas only
					// between the columns actually emitted.
					UriResource resource = item.getResourcePath().getUriResourceParts().get(0);
					if (resource instanceof UriResourceProperty)
					{
						if (needComma) builder.append(",");
						needComma = true;

						// With alias t and a selected property Name, this emits " t." followed by
						// the quoted Name, wrapped in count(...) when counting.
						builder.append(" ").append(getTableAliasWithDot()).append(getSelect(((UriResourceProperty) resource).getProperty().getName()));
					}
					// non-property items are skipped
				}
			}
		}

		private void buildOrderBy(StringBuilder builder)
		{
			// Only plain member expressions become sort keys; any other order by expression is
			// skipped. Ascending is left implicit, and only descending adds " desc".
			if (orderBy != null && orderBy.getOrders() != null && orderBy.getOrders().size() > 0)
			{
				builder.append(" order by ");

				boolean needComma = false;
				for (OrderByItem order : orderBy.getOrders())
				{
					if (order.getExpression() instanceof MemberImpl)
					{
						if (needComma) builder.append(",");
						needComma = true;

						MemberImpl memberImpl = (MemberImpl) order.getExpression();
						for (int i = 0; i < memberImpl.getResourcePath().getUriResourceParts().size(); i++)
						{
							if (i > 0) builder.append(".");
							// Path segments are joined with dots and each is passed through
							// NameManager.quoteName, with no table alias prefix.
							builder.append(NameManager.quoteName(memberImpl.getResourcePath().getUriResourceParts().get(i).toString()));
						}

						if (order.isDescending())
						{
							builder.append(" desc");
						}
					}
				}
			}
		}

		private void buildFilter(StringBuilder builder) throws ODataApplicationException
		{
			if (filter != null)
			{
				if (filter.getExpression() != null)
				{
					// A fresh visitor is made for each call. The expression tree is rendered
					// bottom-up into a single string.
					JdbcExpressionVisitor visitor = new JdbcExpressionVisitor();
					try
					{
						String whereClause = filter.getExpression().accept(visitor);
						// A null or empty rendering adds no where clause at all.
						if (whereClause != null && whereClause.length() > 0)
						{
							builder.append(" where ").append(whereClause);
						}
					}
					catch (ExpressionVisitException exception)
					{
						// Visitor failures become HTTP 400. An ODataApplicationException, such as
						// the visitor's 501, is rethrown unchanged so that its status is kept.
						throw new ODataApplicationException("Failed to parse filter expression.", HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ENGLISH, exception);
					}
					catch (ODataApplicationException appException)
					{
						throw appException;
					}
				}
			}
		}

		private void buildKeys(StringBuilder builder) throws ODataApplicationException
		{
			// An empty key list adds no where clause. Each key name is decoded from its encoded
			// entity form, then quoted and compared to the key's URI text. Two keys A and B give "
			// where A=1 and B='x'", with the names quoted.
			if (keys != null && keys.size() > 0)
			{
				builder.append(" where ");
				boolean needComma = false;
				for (UriParameter key : keys)
				{
					if (needComma) builder.append(" and ");
					needComma = true;
					builder.append(getTableAliasWithDot()).append(NameManager.quoteName(ODataHelper.decodeEntityName(key.getName()))).append("=").append(key.getText());
				}
			}
		}

		private String getTableAliasWithDot()
		{
			// Returns "alias." or an empty string, so column references are qualified only when an
			// alias was given.
			return (tableAlias != null ? (tableAlias + ".") : "");
		}

		private String getSelect(String column)
		{
			column = (NameManager.quoteName(column));
			// In count mode, each selected column becomes its own count: Name renders as " count("
			// + quoted Name + ") ".
			return count ? (" count(" + column + ") ") : column;
		}

	}

	/**
	 * Each call returns a new Builder, so no state is shared between queries.
	 */
	public static Builder builder()
	{
		return new Builder();
	}
}
