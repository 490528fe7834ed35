/*
 * Recognizes event ids that start with a reserved subject prefix, using a list filled once by the
 * static block.
 */
package com.alvitra.sef.dispatcher;

import java.util.ArrayList;
import java.util.List;

public class ReservedSubjects 
{

	//============================================================================
	// prefix keys
	
	public static final String CHUNK = "e.chunk.";
	public static final String PROTOTYPE = "e.prototype.";
	public static final String REPLY = "e.reply.";
	public static final String SYS_REPLY = "e.sys.reply.";
	static final String LINK = "e.link.";
	/**
	 * Unlike the other prefixes it has no trailing dot, so "e.replicationX" counts as reserved as
	 * well as "e.replication.x".
	 */
	static final String REPLICATION = "e.replication";
	static final String SYSTEM = "e.sys.";
	
	public static final String ACTIONABLE = "e.action.";
	static final List<String> RESERVED_PREFIXES = new ArrayList<>();
	
	static
	{
		RESERVED_PREFIXES.add(ACTIONABLE);
		RESERVED_PREFIXES.add(CHUNK);
		RESERVED_PREFIXES.add(LINK);
		RESERVED_PREFIXES.add(PROTOTYPE);
		RESERVED_PREFIXES.add(REPLICATION);
		RESERVED_PREFIXES.add(REPLY);
		
		RESERVED_PREFIXES.add(SYS_REPLY);
		RESERVED_PREFIXES.add(SYSTEM); 
		
	}
	
	//============================================================================
	public static boolean isReserved(String eventId)
    {
    	// anyMatch stops at the first matching prefix; "e.sys.reply.a" matches both SYS_REPLY and
    	// SYSTEM but still yields just true. A null id throws NullPointerException.
    	return RESERVED_PREFIXES.stream().anyMatch(entry -> eventId.startsWith(entry));
    }
}
