/*
 * Removes one named property from the service's stored configuration. The constructor declares a
 * single name parameter with property-name completion. convertDslToSl copies its text into a
 * Definition. invoke loads the configuration object for the service's own name and type, removes
 * the property and saves the object back. The change is only persisted, and the description tells
 * the user a restart is needed before it takes effect.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

/**
 * Remove service property operation logic implementation.
 */
public class RemovePropertyOperation 
	extends AbstractServiceOperation
{
	public static final String NAME = "remove property";
	
	/**
	 * Creates syntax of statement.
	 */
	public RemovePropertyOperation()
	{
		createDSLSyntax(NAME);
		
		// The characters [ ] / . are excluded from this parameter's delimiters, so a dotted name
		// such as directories.inbound is read as one expression. Completion reuses the
		// property-name adviser from SetPropertyOperation.
		syntax.setAction("REMOVE PROPERTY").addActionParameter(
				(SyntaxParameter)((ExpressionParameter)new ExpressionParameter("name").setExcludedDelimiters("[]/.")).setCompletionAdviser(new SetPropertyOperation.PropertyNameAdviser()));
		
		syntax.setDescription("Removes the specified property.\nService should be restarted to apply properties changes.");
		syntax.setExamples("remove property directories.inbound");
	}
	
	
	/**
	 * Converts DSL statement to internal definition.
	 * @param statement DSL statement.
	 * @return internal definition object.
	 */
	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
	{
		return new Definition(statement.getParameter("name").getValue());
	}
	

	/**
	 * Invokes operation.
	 * @param request Internal definition instance.
	 * @param session MFSession.
	 * @param timeout Operation timeout.
	 * @return SLResponse instance.
	 * @throws Exception
	 */
	@Override
	public SLResponse invoke(SLStatement request, MFSession session, long timeout) throws Exception
	{
		Definition definition = (Definition)request;
		
		// Load, modify and save must run in this order: the removal is made only on the loaded
		// object and is not kept unless saveConfigurationObject runs afterwards.
		ServiceConfigurationObject sco = ServiceConfigurationFactory.loadConfigurationObject(
				callable, callable.getServiceConfiguration().getServiceName(), callable.getServiceConfiguration().getServiceType(), true);
		
		sco.removeProperty(definition.propertyName);
		
		ServiceConfigurationFactory.saveConfigurationObject(sco);
		
		return new SLResponse();
	}

	//==================================================================================================================
	/**
	 * Definition for internal logic class.
	 */
	static class Definition
		extends AbstractSLStatement
	{
		String propertyName;
		
		Definition(String propertyName)
		{
			super(NAME);
			
			this.propertyName = propertyName;
		}
	}
}
