package com.alvitra.sef.moderator;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

/**
 * The FabricNodeRoleConverter class is an XML converter to enable old values for the
 * FabricNodeRole to be deserialised, ensuring that the new value is used.
 */
public class FabricNodeRoleConverter extends AbstractSingleValueConverter
{

//-----------------------------------------------------------------------------
//	canConvert: Returns true if the given type is a FabricNodeRole.
//-----------------------------------------------------------------------------
	public boolean canConvert(Class type)
	{
		// Matches the exact class only.
		return type.equals(FabricNodeRole.class);
	}

//-----------------------------------------------------------------------------
//	fromString: Maps the old PROCESSOR_NODE value to TASK_NODE.
//-----------------------------------------------------------------------------
	public Object fromString(String str)
	{
		// The legacy name becomes TASK_NODE and flags the constant through oldVersion. Any other
		// string goes to valueOf(), which throws IllegalArgumentException for unknown names; a
		// null string throws NullPointerException here.
		if (str.equals("PROCESSOR_NODE"))
		{
			FabricNodeRole result = FabricNodeRole.TASK_NODE;
			// Sets the flag on the singleton constant, not on a copy.
			result.oldVersion = true;
			return result;
		}
		else
			return FabricNodeRole.valueOf(str);
	}

	/**
	 * Always writes name(), so a legacy PROCESSOR_NODE read in is written back as TASK_NODE. A
	 * null object gives null.
	 */
	public String toString(Object obj)
	{
		return (obj == null) ? null : ((FabricNodeRole)obj).name();
	}
}															// end FabricNodeRoleConverter
