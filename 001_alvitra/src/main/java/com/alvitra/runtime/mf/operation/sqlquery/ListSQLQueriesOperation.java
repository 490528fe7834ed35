/*
 * Implements LIST SQL QUERIES, which takes no arguments. invoke asks the repository for the names
 * of SQLQuery objects in the SQL query namespace and returns them as a one-column Name table, one
 * row per name in the order the repository returns them. listSQLQueries is public and static, so
 * the describe operation reuses it for completion.
 */
package com.alvitra.runtime.mf.operation.sqlquery;

import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.sql.SQLQuery;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.util.List;

/**
 * Operation will allow the listing of current Repository SQL query objects.
 */
public class ListSQLQueriesOperation extends AbstractSQLQueryOperation
{
	public static final String NAME = "list sql queries";

	public ListSQLQueriesOperation()
	{
		createDSLSyntax( NAME );

		syntax.setAction( "LIST SQL QUERIES" );
		syntax.setDescription( "Returns a list of all sql query opjects in the node." );
	}

	@Override
	public SLStatement convertDslToSl( DSLStatement dslStatement ) throws ParsingException
	{
		// The statement has no parameters, so the Definition only carries the operation name.
		return new Definition();
	}

	@Override
	public SLResponse invoke( SLStatement op, MFSession session, long timeout ) throws Exception
	{
		RowSet rowset = new RowSet( createResultDescriptor() );
		
		List<String> queries = listSQLQueries( callable );
		
		// An empty repository yields a table with the Name column and no rows.
		for ( String queryName : queries )
		{
			rowset.addToRowSet( new Object[] { queryName } );
		}
		
		return new SLResponse( rowset );
		
	}
	
	public static List<String> listSQLQueries( RuntimeContext callable ) throws Exception
	{
		RepositoryAccessor ra = callable.getRepositoryAccessor();

		ReferenceContext sqlQueryContext = 
		new ReferenceContext( ReferenceContext.NULL , SQLQuery.SQL_QUERY_OBJECTS_NAMESPACE );
		
		// Names are filtered by the object type name "SQLQuery", taken from the class itself.
		return ra.listObjectNames( sqlQueryContext, SQLQuery.class.getSimpleName() );
	}
	
	/**
	 * Declares the single Name column that each array added in invoke fills.
	 */
	static RowMetaData createResultDescriptor()
	{
		RowMetaData rd = new RowMetaData( 10 );

		addColumn( rd, "Name" );

		return rd;
	}

	public static class Definition extends AbstractSLStatement
	{
		public Definition()
		{
			super( ListSQLQueriesOperation.NAME );
		}
	}
}
