/*
 * Handles the create db connection factory statement. It refuses a type and name pair that is
 * already stored, builds a JDBC factory from the statement's driver class and URL, applies the
 * statement's properties, and saves the result through the repository accessor taken from the
 * runtime context.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.runtime.mf.admin.dfo.JDBCConfigurationFactory;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.slex.lang.DSLStatement;

/**
 * <p>Management Functions operation for the <code>create db connection factory</code> statement.</p>
 */
public class CreateDBConnectionFactoryOperation extends AbstractAlterCreateDBConnectionFactoryOperation {
	public static final String NAME = "create db connection factory";

	public CreateDBConnectionFactoryOperation() {
		super(NAME, false);
		syntax.setDescription("Creates db connection factory.");
		syntax.setExamples(
			"create db connection factory MyName \n "+ 
			"url 'jdbc:alvitra:dataspace://localhost:11001/TSPACE.MY_TSPACE'\n "+
			"driver class 'com.alvitra.ds.jdbc.JDBCDriver'\n "+
			"type MyType\n "+
			"set properties(description = 'Alvitra Dataspace Driver')");
	}
	
	@Override
	protected SLResponse onInvoke(DSLStatement statement, String factoryType, String factoryName) throws Exception 
	{
		RepositoryAccessor repository = callable.getRepositoryAccessor();
		// The duplicate check runs before anything is read from the statement, so an existing JDBC
		// factory is never overwritten; the message quotes the pair as Type.Name.
		if (repository.existsJDBCFactory(factoryName, factoryType)) {
			throw new Exception("Specified jdbc factory '" + factoryType + "." + factoryName + "' already exist.");
		}
		
		String driver = statement.getParameter("ClassName").getValue();
		String url = statement.getParameter("UrlValue").getValue();
		
		JDBCFactory factory = JDBCConfigurationFactory.createFactory(callable, factoryName, factoryType, 
				driver, url, true, false);
		// Properties must be applied before saving so that the stored factory already carries
		// them; an empty response reports success.
		setFactoryProperties(statement, factory);
		repository.saveJDBCFactory(factory);
		
		return new SLResponse();
	}
}
