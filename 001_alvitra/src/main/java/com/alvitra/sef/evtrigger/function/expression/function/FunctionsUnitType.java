package com.alvitra.sef.evtrigger.function.expression.function;

/**
 * Enumerates all ready to use functions units.
 */
public enum FunctionsUnitType {
	/**
	 * The first argument is the unit name used as the registry key by FunctionsUnitsManagerImpl,
	 * so each must stay unique or a later registration replaces an earlier one.
	 */
	DS("ds", "Dataspace functions"),
	FILE("file", "File functions"),
	EVENTS("events", "Event functions"),
	OS("os", "OS functions"),
	LOG("log", "Logging functions"),
	SLANG("slang", "Slang functions"),
	THIS("this", "This trigger unit"),
	SYS("sys", "System unit"),
	SCHEDULER("scheduler", "Scheduler unit"),
	DEFAULT("default", "Default unit"),
	DATE("date", "Date unit"),
	REPOSITORY("repository", "Repository unit"),
	MAPPER("mapper", "Semantic Mapper unit"),
	SERVICE("service", "Service functions"),
	RUNTIME("runtime", "Runtime functions"),
	MODERATOR("moderator", "Moderator functions"),
	SESSION("session", "Session trigger/function unit"),
	DROPBOX("dropbox", "DropBox unit"),
    HTML("html","HTML Parser unit"),
	SNAPTABLE("snaptable", "Snapshot table unit");
	
	/** Unit name */
	private String name;
	/** Unit descriptions */
	private String description;
	
	/** Creates FunctionsUnitType with specified name and description. */
	FunctionsUnitType(String name, String description){
		// The name is the key users type to select a unit; changing it breaks lookups by the old
		// name.
		this.name = name;
		this.description = description;
	}
	
	/** Returns name of this unit type. */
	public String getName(){
		return name;
	}
	/** Returns decription of this unit type. */
	public String getDescription(){
		return description;
	}
}
