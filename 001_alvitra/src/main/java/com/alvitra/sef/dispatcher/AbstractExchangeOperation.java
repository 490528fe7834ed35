/*
 * Base for diagnostic operations that act on the RuntimeContext's exchange. It tags the syntax as
 * an exchange operation, forwards resync requests and fills a row set from the exchange's
 * configuration parameters.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AbstractDiagnosticOperation;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.lang.OperationTag;

/**
 * Base abstract class to keep together common parts of exchange operations.
 */
public abstract class AbstractExchangeOperation extends AbstractDiagnosticOperation<RuntimeContext>
{
	/**
	 * checkOnly defaults to false.
	 */
	protected AbstractExchangeOperation(boolean requireAdmin)
	{
		this(requireAdmin, false);
	}
	
	protected AbstractExchangeOperation(boolean requireAdmin, boolean checkOnly)
	{
		super(requireAdmin, checkOnly);
	}

	protected void createDSLSyntax(String name)
	{
		super.createDSLSyntax(name);
		syntax.addTag(OperationTag.exchange);
	}
	
	protected void resync(boolean forced) throws Exception
	{
		callable.exchange.resync(forced);
	}
	
	/**
	 * Describe mode adds a fourth column, description. Otherwise each row holds name, value and
	 * global, so the row set must be built with the matching column count. The same row set is
	 * returned wrapped in the response.
	 */
	protected SLResponse addConfigurationParameters(RowSet rs, boolean isDescribeConfig) throws Exception
	{
		if(isDescribeConfig)
		{
			for(RuntimeExchange.ConfigurationParameter cp : callable.exchange.getConfigurationParameters())
			{
				rs.addToRowSet(new Object[] {cp.name, cp.value, cp.global, cp.description});
			}
		}
		else
		{
			for(RuntimeExchange.ConfigurationParameter cp : callable.exchange.getConfigurationParameters())
			{
				rs.addToRowSet(new Object[] {cp.name, cp.value, cp.global});
			}
		}
		return new SLResponse(rs);			
	}
}
