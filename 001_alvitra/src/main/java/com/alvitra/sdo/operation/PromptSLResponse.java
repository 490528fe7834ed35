/*
 * Builds the text of a command prompt from user, node and component details. The basic form is the
 * response text, and the extended form is put together by formatExtendedPrompt. Constructors that
 * take a prompt store it both as the text and as the node name; the four-part constructor sets the
 * component fields and leaves the text at its default.
 */
package com.alvitra.sdo.operation;

import com.alvitra.cli.ds.DataspaceType;

public final class PromptSLResponse extends SLResponse
{
	public final static String EVENT_ID = "e.sys.sl.PromptResponse";

	private String userName;
	private String nodeName;
	private String componentType;
	private String componentName;

	public PromptSLResponse()
	{}

	public PromptSLResponse( final String userName, final String prompt )

	{
		super( prompt );
		this.userName = userName;
		this.nodeName = prompt;
	}

	public PromptSLResponse( final String userName, final String nodeName, final String componentType, final String componentName )
	{
		this.userName = userName;
		this.nodeName = nodeName;
		this.componentType = componentType;
		this.componentName = componentName;
	}

	public PromptSLResponse( final String userName, final String prompt, Exception errorException )
	{
		super( prompt, errorException );
		this.userName = userName;
		this.nodeName = prompt;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getNodeName()
	{
		return nodeName;
	}

	public String getComponentType()
	{
		return componentType;
	}

	public String getComponentName()
	{
		return componentName;
	}

	public void setPrompt( String prompt )
	{
		this.setText( prompt );
	}

	public String getPrompt( boolean isBasic )
	{
		return isBasic ? getText() :
		       formatExtendedPrompt( userName, nodeName, componentType, componentName );
	}

	static private String formatExtendedPrompt( final String userName,
	                                            final String nodeName,
	                                            final String componentType,
	                                            final String componentName )
	{
		// Examples with user "admin" and node "n1": type "activator" with name "a1" gives
		// "admin@n1:a1"; type "cache" with name "c1" gives "admin@n1:cache.c1"; no type gives
		// "admin@n1".
		final String prefix = userName + "@";

		if( componentType != null )
		{
			if( isActivator( componentType ) || isDataspace( componentType ) )
			{
				return prefix + nodeName + ":" + componentName;
			}
			return prefix + nodeName + ":" + componentType + "." + componentName;
		} else
		{
			return prefix + nodeName;
		}
	}

	static private boolean isActivator( final String componentType )
	{
		// Case-insensitive, so "Activator" also leaves the type out of the prompt.
		return componentType.equalsIgnoreCase( "activator" );
	}

	static private boolean isDataspace( final String componentType )
	{
		return DataspaceType.equals( componentType );
	}

	@Override
	public String getEventId()
	{
		return PromptSLResponse.EVENT_ID;
	}
}
