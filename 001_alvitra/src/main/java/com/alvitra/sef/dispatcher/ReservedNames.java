/*
 * Recognizes names that start with a reserved prefix, using a list filled once by the static
 * block.
 */
package com.alvitra.sef.dispatcher;

import java.util.ArrayList;
import java.util.List;

public class ReservedNames 
{
	//============================================================================
	public static final String SYSTEM = "sys$";
	public static final String REPLY_CONSUMER = "ReplyConsumer$";
	static final List<String> RESERVED_RREFIXES = new ArrayList<>();
	static{
		RESERVED_RREFIXES.add(SYSTEM);
		RESERVED_RREFIXES.add(REPLY_CONSUMER);
	}
	
	public static boolean isReserved(String name)
    {
		// Prefix test only: "sys$node" matches, but "node.sys$" does not; a null name throws
		// NullPointerException.
		return RESERVED_RREFIXES.stream().anyMatch(entry -> name.startsWith(entry));
	}
	
}
