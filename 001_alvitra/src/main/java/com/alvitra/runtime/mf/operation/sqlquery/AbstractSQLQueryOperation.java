package com.alvitra.runtime.mf.operation.sqlquery;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.lang.OperationTag;

/**
 * Parent class for SQL query operations. Adds syntax tags to the operation.
 */
abstract class AbstractSQLQueryOperation extends AbstractOperation<RuntimeContext>
{
	/**
	 * Every SQL query operation gets the sql_query tag by calling createDSLSyntax rather than the
	 * parent version.
	 */
	@Override
	protected void createDSLSyntax(String report) 
	{
		super.createDSLSyntax(report);
		syntax.addTag(OperationTag.sql_query);
    }
}
