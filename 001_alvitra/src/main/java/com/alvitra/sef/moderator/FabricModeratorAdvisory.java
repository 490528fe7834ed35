/*
 * Carries an advisory raised inside the moderator: a ModeratorAdvisoryType, the affected entity
 * and optional extra info. Each constructor chains down to the no-argument one, so every instance
 * carries EVENT_ID as its event id.
 */
package com.alvitra.sef.moderator;

import com.alvitra.sdo.advisory.AdvisoryEvent;

/**
 * The FabricModeratorAdvisory class is published when certain events occur internally
 * within the FabricModerator.
 */
public final class FabricModeratorAdvisory extends AdvisoryEvent
{

	public static final String EVENT_ID = "advisory.fabric.Moderator";
	
	private ModeratorAdvisoryType type = null;
	private String entity = null;
	private String info = null;
	
//-----------------------------------------------------------------------------
//	Constructors
//-----------------------------------------------------------------------------
	
	public FabricModeratorAdvisory()
	{
		super();
		// eventId is not declared here, so it comes from AdvisoryEvent; it is set after super() so
		// that the value from this class is the one kept.
		eventId = EVENT_ID;
	}
	
	public FabricModeratorAdvisory(ModeratorAdvisoryType type, String entity)
	{
		this();
		this.type = type;
		this.entity = entity;
	}
	
	/**
	 * info stays null when the two-argument constructor is used instead.
	 */
	public FabricModeratorAdvisory(ModeratorAdvisoryType type, String entity, String info)
	{
		this(type, entity);
		this.info = info;
	}
	
//-----------------------------------------------------------------------------
//	Get Methods
//-----------------------------------------------------------------------------
	
	public ModeratorAdvisoryType getType() { return type; }
	public String getEntity() { return entity; }
	public String getInfo() { return info; }

}	// end FabricModeratorAdvisory
