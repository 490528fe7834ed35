/*
 * Handles the create http connection factory statement. After checking that no client factory with
 * the given type and name is stored, it builds one whose connection class is fixed to
 * HTTPConnection, taking only the URL from the statement, then applies the statement's properties
 * and saves it.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.lib.http.client.HTTPConnection;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.runtime.mf.admin.cfo.ClientConfigurationFactory;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.slex.lang.DSLStatement;

/**
 * <p>Management Functions operation for the <code>create http connection factory</code> statement.</p>
 */
public class CreateHttpConnectionFactoryOperation extends AbstractAlterCreateHttpConnectionFactoryOperation {
	public static final String NAME = "create http connection factory";

	public CreateHttpConnectionFactoryOperation() {
		super(NAME, false);
		syntax.setDescription("Creates http connection factory.");
		syntax.setExamples(
			"create http connection factory Stocks \n "+ 
			"url 'http://stocks.com'\n "+
			"set properties(description = 'Alvitra Dataspace Driver')");
	}
	
	@Override
	protected SLResponse onInvoke(DSLStatement statement, String factoryType, String factoryName) throws Exception 
	{
		RepositoryAccessor repository = callable.getRepositoryAccessor();
		// Throws rather than replacing an existing client factory with the same type and name.
		if (repository.existsClientFactory(factoryName, factoryType)) {
			throw new Exception("Specified client factory '" + factoryType + "." + factoryName + "' already exist.");
		}
		
		String url = statement.getParameter("UrlValue").getValue();
		// No class name is read from the statement here; the HTTPConnection class name is always
		// used, which is what the describe operation later checks for to show the HTTP-specific
		// rows.
		ClientFactory factory = ClientConfigurationFactory.createFactory(callable, factoryType, factoryName, 
				HTTPConnection.class.getName(), url, true, false);
		setFactoryProperties(statement, factory);
		repository.saveClientFactory(factory);
		return new SLResponse();
	}
}
