/*
 * Turns automatic enabling of one named event trigger on or off. The syntax takes a trigger
 * identifier and a boolean, and convertDslToSl packs them into a SetEventTriggerAutoEnable
 * statement. invoke checks that the trigger exists, then hands both values to the service context,
 * which must implement EventTriggerManagerDelegate. Completion lists the trigger names reported by
 * the same delegate.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.EventTriggerManagerDelegate;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.parameter.BooleanParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;

public class SetEventTriggerAutoEnableImpl
	extends AbstractServiceOperation
{
	public static final String NAME = "set event trigger autoenable";
	
	public SetEventTriggerAutoEnableImpl()
	{
		createDSLSyntax(NAME);
		
		syntax.setAction("SET EVENT TRIGGER AUTOENABLE").addActionParameter(new IdentifierParameter("TriggerName")).addParameter(
		   new BooleanParameter("autoenable"));
		syntax.setDescription("Sets autoenable for specified event trigger.");
		
		syntax.addCompletionCommand("list event triggers");
	}

	
	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException
	{
		// Boolean.parseBoolean returns true only for the text true in any case. Any other value,
		// for example yes or 1, sets autoenable to false.
		return new SetEventTriggerAutoEnable(dsl.getParameter("TriggerName").getValue(),
				Boolean.parseBoolean(dsl.getParameter("autoenable").getValue().toLowerCase()));
	}
	

	/**
	 * Fills list of completions.
	 * @param comp DSL statement has been used for completion.
	 * @param session MFSession has been used for completion.
	 * @param completions List of completions to be filled.
	 */
	@Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions)
	{
		// callable is cast to the delegate interface here and in invoke. A service context that
		// does not implement it fails with a ClassCastException.
		EventTriggerManagerDelegate triggerManagerDelegate = (EventTriggerManagerDelegate)callable;
		
		completions.addAll(triggerManagerDelegate.listEventTriggers());
	}

	
	@Override
	public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception
	{
		SetEventTriggerAutoEnable setEventTriggerAutoEnable = (SetEventTriggerAutoEnable)definition;
		
		EventTriggerManagerDelegate triggerDelegate = (EventTriggerManagerDelegate)callable;
		
		if (triggerDelegate.existsEventTrigger(setEventTriggerAutoEnable.getTriggerName()))
		{
			triggerDelegate.setEventTriggerAutoEnable(setEventTriggerAutoEnable.getTriggerName(),
					setEventTriggerAutoEnable.isAutoenable());
			
			return new SLResponse("Trigger '" + setEventTriggerAutoEnable.getTriggerName() + "' autoenable has been set to '" +
					setEventTriggerAutoEnable.isAutoenable() + "'.");
		}
		
		// An unknown trigger is reported in a response with false as its second argument instead
		// of throwing, and nothing is changed.
		return new SLResponse("Specified trigger '" + setEventTriggerAutoEnable.getTriggerName() + "' does not exist.", false);
	}

	
	/**
	 * This is a non-static inner class, so each instance is bound to the enclosing operation
	 * object. It carries the trigger name and flag unchanged from parsing to invoke.
	 */
	public class SetEventTriggerAutoEnable
		extends AbstractSLStatement
	{
		private String triggerName;
		private boolean autoenable;
		
		public SetEventTriggerAutoEnable(String triggerName, boolean autoenable)
		{
			super(NAME);
			
			this.triggerName = triggerName;
			this.autoenable = autoenable;
		}
		
		
		public String getTriggerName()
		{
			return triggerName;
		}
		
		
		public boolean isAutoenable()
		{
			return autoenable;
		}
	}
}
