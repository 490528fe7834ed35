/*
 * Handles the create transport connection factory statement. It reads the connection factory class
 * name and URL from the parsed statement, builds a transport factory from them, applies the
 * statement's properties and saves it, after making sure no transport factory with the same type
 * and name exists.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.runtime.mf.admin.tfo.TransportConfigurationFactory;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.service.osf.transports.TransportFactory;
import com.alvitra.slex.lang.DSLStatement;

/**
 * <p>Management Functions operation for the <code>create transport connection factory</code> statement.</p>
 */
public class CreateTransportConnectionFactoryOperation extends AbstractAlterCreateTransportConnectionFactoryOperation {
	public static final String NAME = "create transport connection factory";

	public CreateTransportConnectionFactoryOperation() {
		super(NAME, false);
		syntax.setDescription("Creates specified transport connection factory.");
		syntax.setExamples(
				"create transport connection factory MyName \n "+ 
				"url 'localhost'\n "+
				"connection class 'my.client.conneciton.class'\n "+
				"type MyType\n "+
				"properties(description = 'my connection')");
	}
	
	@Override
	protected SLResponse onInvoke(DSLStatement statement, String factoryType, String factoryName) throws Exception 
	{
		RepositoryAccessor repository = callable.getRepositoryAccessor();
		// An existing pair raises an exception, so this statement never overwrites a stored
		// transport factory.
		if (repository.existsTransportFactory(factoryName, factoryType)) {
			throw new Exception("Specified transport factory '" + factoryType + "." + factoryName + "' already exist.");
		}
		String connectionFactoryClass = statement.getParameter("ClassName").getValue();
		String url = statement.getParameter("UrlValue").getValue();
		
		TransportFactory factory = TransportConfigurationFactory.createFactory(callable, factoryType, factoryName, 
				connectionFactoryClass, url, true, false);
		// setFactoryProperties comes from the base class and must run before saveTransportFactory
		// so that the saved record includes the properties given in the statement.
		setFactoryProperties(statement, factory);
		repository.saveTransportFactory(factory);
		return new SLResponse();
	}
}
