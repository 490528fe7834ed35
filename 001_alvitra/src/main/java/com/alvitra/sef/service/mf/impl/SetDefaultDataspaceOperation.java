/*
 * Records the service's default dataspace as the text of the sessionDataspace advanced property in
 * the stored service configuration. convertDslToSl copies the single dsname parameter into a
 * Definition. invoke loads the configuration object, creates and adds the property when it is
 * absent, sets its text and saves the object. It then returns a note that a restart is needed.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.ConfigurationProperty;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

/**
 * Set default dataspace operation logic implementation.
 */
public class SetDefaultDataspaceOperation extends AbstractServiceOperation
{
	public static final String NAME = "set default dataspace";
	
	/**
	 * Creates syntax of statement.
	 */
	public SetDefaultDataspaceOperation()
	{
		createDSLSyntax(NAME);
		
		// setName gives the parameter the name dsname, and convertDslToSl reads the value by that
		// key.
		syntax.setAction("SET DEFAULT DATASPACE")
		 .addActionParameter((SyntaxParameter)new StringParameter("type>.<name").setName("dsname"));
	
		 
		syntax.setDescription("Sets default dataspace name.\n\nService restart is needed to use new datasapce in service.");
	}
	
	
	/**
	 * Converts DSL statement to internal definition.
	 * @param statement DSL statement.
	 * @return internal definition object.
	 */
	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
	{
		return new Definition(statement.getParameter("dsname").getValue());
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
		ServiceConfigurationObject sco = ServiceConfigurationFactory.loadConfigurationObject(
				callable, callable.getServiceConfiguration().getServiceName(), callable.getServiceConfiguration().getServiceType(), true);
		
		ConfigurationProperty property = sco.getAdvancedProperty("sessionDataspace");
		
		// A configuration without the property gets one from createSessionDataspaceProperty. This
		// lets the statement work on first use as well as when it replaces an earlier value.
		if (property == null)
		{
			property = ServiceConfigurationObject.createSessionDataspaceProperty();
			sco.addAdvancedProperty(property);
		}
		
		// The name is stored as plain text. As the returned note says, the service uses it only
		// after a restart.
		property.setTextValue(((Definition)request).dsname);
		
		ServiceConfigurationFactory.saveConfigurationObject(sco);
		
		return new SLResponse("NOTE: Service restart is needed to apply dataspace change.");
	}

	//==================================================================================================================
	/**
	 * Definition for internal logic class.
	 */
	static class Definition
		extends AbstractSLStatement
	{
		private String dsname;
		
		Definition (String dsname)
		{
			super(NAME);

			this.dsname = dsname;
		}
	}
}
