/*
 * Sets the value of an existing advanced property of the service in its stored configuration. The
 * syntax is a block modifier holding one name = value line. convertDslToSl reads the first line of
 * that block into a Definition. invoke loads the service configuration object, finds the named
 * advanced property, stores the value with a type inferred from its text and saves the object. An
 * unknown property name fails with an exception; no property is created.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.ConfigurationProperty;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.List;

/**
 * Advanced service property set operation class.
 */
public class SetAdvancedPropertyOperation
	extends AbstractServiceOperation
{
	public static final String NAME = "set advanced property";
	
	/**
	 * Creates syntax of statement.
	 */
	public SetAdvancedPropertyOperation()
	{
		createDSLSyntax(NAME);
		
		syntax.setAction("SET ADVANCED PROPERTY");
		syntax.addModifier(createAdvancedPropertyBlockModifier(true));
		
		syntax.setDescription("Sets service advanced property value.\nService should be restarted to apply properties changes.");
		syntax.addCompletionCommand("list advanced properties");
	}
	
	
	/**
	 * Builds the name = value block and is package-visible so other operations can share it.
	 * Passing completer as true attaches the advanced-property name adviser to the name parameter,
	 * while false leaves the name without completion. The block id advancedPropertyBlockModifier
	 * is the key convertDslToSl uses to read it back.
	 */
	static BlockModifier createAdvancedPropertyBlockModifier(boolean completer)
	{
		ExpressionParameter name = new ExpressionParameter("name");
		if (completer)
			name.setCompletionAdviser(new AdvancedPropertyNameAdviser());
		
		return new BlockModifier("", "advancedPropertyBlockModifier").addModifier(
				new CompoundModifier("advancedPropertyCompoundModifier").addParameter(name).
				addModifier(new Modifier("=", "equals")).addParameter(new StringParameter("value"))).setSyntaxHint(SyntaxHint.SPACE);
	}

	
	/**
	 * Offers the names of the advanced properties currently in the service configuration, in the
	 * order getAdvancedProperties returns them, and reports itself case sensitive.
	 */
	private static class AdvancedPropertyNameAdviser
		implements CompletionAdviser<ServiceContext>
	{
		@Override
		public List<String> getCompletions(String script, String processedScript, ServiceContext callable, MFSession session)
		{
			List<String> completions = new ArrayList<String>();			
			
			for (ConfigurationProperty property : callable.getServiceConfiguration().getAdvancedProperties())
			{
				completions.add(property.getName());
			}
		    
			return completions;
		}


		@Override
        public boolean isCaseSensitive()
        {
	        return true;
        }		
	}
	
	
	/**
	 * Converts DSL statement to internal definition.
	 * @param statement DSL statement.
	 * @return internal definition object.
	 */
	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
	{
		StatementValueList value = statement.getBlock("advancedPropertyBlockModifier").getLineByIndex(0);
		return new Definition(value.getParameter("name").getValue(), value.getParameter("value").getValue());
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
		
		ServiceConfigurationObject sco = ServiceConfigurationFactory.loadConfigurationObject(
				callable, callable.getServiceConfiguration().getServiceName(), callable.getServiceConfiguration().getServiceType(), true);
		
		ConfigurationProperty property = sco.getAdvancedProperty(definition.propertyName);
		
		// A missing name stops the operation here, before anything is changed or saved.
		if (property == null)
			throw new Exception("Property '" + definition.propertyName + "' doesn't exist.");
		
		String propertyValue = definition.propertyValue.toString();
		
		// The type is chosen from the text. true or false in any case becomes a boolean, so TRUE
		// gives true. Otherwise a whole number such as 42 or -7 becomes a numeric value. Anything
		// else, such as 1.5 or 30s, is stored as text.
		if ((propertyValue.equalsIgnoreCase("true"))||(propertyValue.equalsIgnoreCase("false")))
			property.setBooleanValue(Boolean.valueOf(propertyValue));
		else
		{
			// Values that are not a whole number are stored as text
			try
			{
				Long number = Long.valueOf(propertyValue);
				property.setNumericValue(number);
			}
			catch (NumberFormatException error)
			{
				property.setTextValue(propertyValue);
			}
		}
		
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
		String propertyValue;
		
		Definition(String propertyName, String propertyValue)
		{
			super(NAME);
			
			this.propertyName = propertyName;
			this.propertyValue = propertyValue;
		}
	}
}
