/*
 * Implements the argument-free "show discovery" statement. It lists the active Discovery Module's
 * identity and configuration parameters as name/value rows. invoke reads the active module
 * configuration from the callable's discovery module factory and builds a two-column row set from
 * it.
 */
package com.alvitra.runtime.mf.operation.discovery;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.discovery.DiscoveryModuleConfiguration;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class ShowDiscoveryOperation extends AbstractDiscoveryOperation
{
	//
	// Constants
	//
	
	public static final String NAME = "show discovery";

	//
	// Constructors
	//

	public ShowDiscoveryOperation()
	{
		super(false, true);
		
		createDSLSyntax(NAME);

        syntax.setAction("SHOW DISCOVERY");
		
		syntax.setDescription("Shows information about the active Discovery Module.");
    }
	
	//
	// AbstractSELOperation Implementation
	//
	
	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
	{
		// The statement has no modifiers, so the Definition carries only the operation name.
		return new Definition();
	}
	
	@Override
	public SLResponse invoke(SLStatement slStatement, MFSession session, long async) throws Exception
	{
		RowSet result = new RowSet(createResultDescriptor());
		
		DiscoveryModuleConfiguration moduleConfiguration = 
			callable.getDiscoveryModuleFactory().getActiveModuleConfiguration();
		
		// Three fixed rows (Name, Description, Class) always come first, followed by one row per
		// parameter in listParameters order. A parameter called "Name" would therefore produce a
		// second row with that label.
		result.addToRowSet(new Object[] { "Name", moduleConfiguration.getName() });
		result.addToRowSet(new Object[] { "Description", moduleConfiguration.getDescription() });
		result.addToRowSet(new Object[] { "Class", moduleConfiguration.getModuleClass() });
		
		for (String parameterName : moduleConfiguration.listParameters())
		{
			result.addToRowSet(new Object[] { parameterName, moduleConfiguration.getParameter(parameterName) });
		}
		
		return new SLResponse(result);
	}
	
	/**
	 * Declares two columns, in the same order as the two-element arrays added in invoke.
	 */
	private static RowMetaData createResultDescriptor()
	{
		RowMetaData metaData = new RowMetaData();
		
		addColumn(metaData, "Name");
		addColumn(metaData, "Value");
		
		return metaData;
	}
	
	//
	// Definition
	//
	
	public static class Definition extends AbstractSLStatement
	{
		//
		// Constructors
		//

		public Definition()
		{
			super(NAME);
		}
	}
}
