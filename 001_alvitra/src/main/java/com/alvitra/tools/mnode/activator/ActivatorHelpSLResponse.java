package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.operation.HelpSLResponse;

import java.util.Set;

/**
 * Help response for the Activator DSL Provider.
 *
 *
 */
public class ActivatorHelpSLResponse extends HelpSLResponse
{
	/** Event Id. */
	public static final String EVENT_ID = "e.sys.sl.ActivatorHelpResponse";

	/**
	 * Default constructor.
	 */
	public ActivatorHelpSLResponse()
	{
	}
	
	/**
	 * Constructor for verbose response.
	 * 
	 * @param commandSet	commands set.
	 */
	protected ActivatorHelpSLResponse(Set<String> commandSet)
	{
		// Verbose form listing the given command names.
		super(commandSet);
	}
	
	/**
	 * Conversion constructor.
	 * 
	 * @param response		help response to convert.
	 */
	protected ActivatorHelpSLResponse(HelpSLResponse response)
	{
		super(response);
	}

	/**
	 * Returns event Id.
	 * 
	 * @return event Id.
	 */
	@Override
	public String getEventId()
	{
		// Distinct event id lets receivers tell Activator help apart from other help responses.
		return EVENT_ID;
	}
	
	/**
	 * Returns context column name.
	 * 
	 * @return context column name.
	 */
	@Override
	protected String getContextColumnName()
	{
		return "Activator Commands";
	}
}
