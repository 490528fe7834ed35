/*
 * Implements DESCRIBE SQL QUERY <QueryName> with an optional PARAMETERS keyword. invoke looks the
 * query up in the repository's SQL query namespace and returns either a two-column Property/Value
 * table of its general attributes or, with PARAMETERS, a table with one row per query parameter.
 * Name completion reuses the listing operation, so the names it offers come from the same
 * namespace that getSQLQuery searches. getSQLQuery and getSQLQueryParametersTable are public
 * static, so other code can use them.
 */
package com.alvitra.runtime.mf.operation.sqlquery;

import com.alvitra.Trace;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.sql.SQLQuery;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLQueryParameterMode;
import com.alvitra.sdo.sql.enums.SQLQueryType;
import com.alvitra.sdo.sql.enums.SQLTypeToken;
import com.alvitra.sef.utils.RepositoryUtils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.Iterator;
import java.util.List;

/**
 * Operation will allow the describing of sql query object.
 */
public class DescribeSQLQueryOperation extends AbstractSQLQueryOperation
{
	/**
	 * Also passed to the Definition constructor as the operation name.
	 */
	public static final String NAME = "describe sql query";

	public DescribeSQLQueryOperation()
	{
		createDSLSyntax( NAME );

		syntax.setAction( "DESCRIBE SQL QUERY" ).
		addActionParameter( new IdentifierParameter( "QueryName" ) );

		// PARAMETERS takes no value; only its presence matters, and convertDslToSl turns that into
		// a boolean.
		syntax.addModifier( new Modifier( "PARAMETERS" ).setRequired( false ).setSyntaxHint( SyntaxHint.SPACE ) );

		syntax.setDescription( "Shows information about the specified SQL query." );
		syntax.setSyntaxDescription(
			"describe sql query <QueryName>            - Shows all information about sql query except parameters." + "\n" +
			"describe sql query <QueryName> parameters - Shows sql query parameters." + "\n" 
		);

		syntax.setExamples( "describe sql query Example" );

		// Ties completion to the listing command; doFillCompletionsList below supplies the actual
		// names.
		syntax.addCompletionCommand( ListSQLQueriesOperation.NAME );
	}

	@Override
	protected void doFillCompletionsList( DSLStatementSyntax.DSLStatementCompletion statementCompletion, MFSession session, List<String> campletionsList )
	{
		// Any failure is logged and the completion list is left as it was, because listSQLQueries
		// throws before addAll runs.
		try
		{
			campletionsList.addAll( ListSQLQueriesOperation.listSQLQueries( callable ) );
		}
		catch ( Exception e )
		{
			Trace.logException(this, e, false);
		}
	}

	@Override
	public SLStatement convertDslToSl( DSLStatement dslStatement ) throws ParsingException
	{
		// For example, "describe sql query Example parameters" gives queryName "Example" and
		// parameters true.
		return new Definition( dslStatement.getParameter("QueryName").getValue(),
							   dslStatement.getModifier( "PARAMETERS" ).isPresent()
						     );
	}

	@Override
	public SLResponse invoke( SLStatement op, MFSession session, long timeout ) throws Exception
	{
		Definition def = (Definition) op;

		SQLQuery sqlQuery = getSQLQuery( def.queryName );

		// A null lookup result is reported as a missing query, not as an empty table.
		if ( sqlQuery == null )
		{
			throw new Exception( "SQL query doesn't exist." );
		}

		RowSet info;

		// Without PARAMETERS the result has five rows, Name, Description, Query Type, Is Callable
		// and SQL Script, each holding its value in the second column.
		if ( ! def.parameters )
		{
			info = new RowSet( createResultDescriptor() );

			info.addToRowSet( new Object[] { "Name", def.queryName } );
			info.addToRowSet( new Object[] { "Description", sqlQuery.getDescription() } );
			// The stored numeric type id is shown as its SQLQueryType token, not the raw number.
			info.addToRowSet( new Object[] { "Query Type", SQLQueryType.getTypeById( sqlQuery.getQueryType() ) } );
			info.addToRowSet( new Object[] { "Is Callable", sqlQuery.isCallable() } );
			info.addToRowSet( new Object[] { "SQL Script", sqlQuery.getSqlScript() } );
		}
		else
		{
			info = getSQLQueryParametersTable( sqlQuery );
		}

		return new SLResponse( info );
	}

	public static SQLQuery getSQLQuery( String queryName ) throws Exception
	{
		// ReferenceContext.NULL plus the SQL query namespace is the same context
		// ListSQLQueriesOperation lists, so listed names resolve here.
		ReferenceContext sqlQueryContext = 
		new ReferenceContext( ReferenceContext.NULL , SQLQuery.SQL_QUERY_OBJECTS_NAMESPACE );

		return RepositoryUtils.lookupObject( sqlQueryContext, queryName, null );
	}

	private static RowMetaData createResultDescriptor()
	{
		RowMetaData rd = new RowMetaData();
		
		addColumn( rd, "Property" );
		addColumn( rd, "Value" );

		return rd;
	}

	/**
	 * These names are used both to declare the columns and to fill rows by name, so a column set
	 * in a row must match one declared in createResultDescriptorParameters.
	 */
	public static String COLUMN_PARAMETER_NAME = "Name";
	public static String COLUMN_PARAMETER_TYPE = "Type";
	public static String COLUMN_PARAMETER_NULLABLE = "Nullable";
	public static String COLUMN_PARAMETER_SEARCHABLE = "Searchable";
	public static String COLUMN_PARAMETER_RETURN_CODE = "Return Code";
	public static String COLUMN_PARAMETER_VALUE = "Value";
	public static String COLUMN_PARAMETER_LENGTH = "Length";
	public static String COLUMN_PARAMETER_PRECISION = "Precision";
	public static String COLUMN_PARAMETER_SCALE = "Scale";
	public static String COLUMN_PARAMETER_ORDINAL = "Ordinal";
	public static String COLUMN_PARAMETER_MODE = "Mode";

	/**
	 * Produces one row per parameter in iterator order; a query with no parameters gives a table
	 * with all eleven columns and no rows.
	 */
	public static RowSet getSQLQueryParametersTable( SQLQuery sqlQuery ) throws Exception
	{
		RowSet resultParamsTable = new RowSet( createResultDescriptorParameters() );

		Iterator<SQLQueryParameter> queryParamsIterator = sqlQuery.getParameterIterator();

		while ( queryParamsIterator.hasNext() )
		{
			SQLQueryParameter queryParam = queryParamsIterator.next();

			// The row is created from the table's metadata and only becomes part of the result
			// when addToRowSet is called after all columns are set.
			Row row = resultParamsTable.newRow();

			row.setColumn( COLUMN_PARAMETER_NAME, queryParam.getName() );
			// Type and mode are stored as ids and converted to readable tokens for display.
			row.setColumn( COLUMN_PARAMETER_TYPE, SQLTypeToken.getTypeById( queryParam.getType() ) );
			row.setColumn( COLUMN_PARAMETER_NULLABLE, queryParam.isNullable() );
			row.setColumn( COLUMN_PARAMETER_SEARCHABLE, queryParam.isSearchable() );
			row.setColumn( COLUMN_PARAMETER_RETURN_CODE, queryParam.isReturnCode() ); 
			row.setColumn( COLUMN_PARAMETER_VALUE, queryParam.getValue() );
			row.setColumn( COLUMN_PARAMETER_LENGTH, queryParam.getLength() );
			row.setColumn( COLUMN_PARAMETER_PRECISION, queryParam.getPrecision() );
			row.setColumn( COLUMN_PARAMETER_SCALE, queryParam.getScale() );
			row.setColumn( COLUMN_PARAMETER_ORDINAL, queryParam.getOrdinal() );
			row.setColumn( COLUMN_PARAMETER_MODE, SQLQueryParameterMode.getMode( queryParam.getMode() ) );

			resultParamsTable.addToRowSet( row );
		}

		return resultParamsTable;
	}

	/**
	 * The order of these calls sets the column order shown to the user.
	 */
	private static RowMetaData createResultDescriptorParameters()
	{
		RowMetaData rd = new RowMetaData();

		addColumn( rd, COLUMN_PARAMETER_NAME );
		addColumn( rd, COLUMN_PARAMETER_TYPE );
		addColumn( rd, COLUMN_PARAMETER_NULLABLE );
		addColumn( rd, COLUMN_PARAMETER_SEARCHABLE );
		addColumn( rd, COLUMN_PARAMETER_RETURN_CODE );
		addColumn( rd, COLUMN_PARAMETER_VALUE );
		addColumn( rd, COLUMN_PARAMETER_LENGTH );
		addColumn( rd, COLUMN_PARAMETER_PRECISION );
		addColumn( rd, COLUMN_PARAMETER_SCALE );
		addColumn( rd, COLUMN_PARAMETER_ORDINAL );
		addColumn( rd, COLUMN_PARAMETER_MODE );

		return rd;
	}
	

	/**
	 * Fields are package-private and read directly by invoke.
	 */
	public static class Definition extends AbstractSLStatement
	{
		String queryName;
		boolean parameters;

		public Definition( String queryName, boolean parameters )
		{
			super( DescribeSQLQueryOperation.NAME );
			this.queryName = queryName;
			this.parameters = parameters;
		}

	}
}
