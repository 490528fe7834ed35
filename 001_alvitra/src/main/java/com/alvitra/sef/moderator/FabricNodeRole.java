package com.alvitra.sef.moderator;

/**
 * The FabricNodeRole enum defines the available Fabric Node roles.
 * <p>
 * A FabricNode role specifies the role that a Node plays in the cluster.
 */
public enum FabricNodeRole
{

	MANAGEMENT_NODE,
	TASK_NODE;
	
	/**
	 * Transient, so it is never serialised. It is set on the shared TASK_NODE constant, which
	 * means every TASK_NODE reference in the JVM sees it once any old value has been read.
	 */
	transient boolean oldVersion = false;
	
//-----------------------------------------------------------------------------
//	isOldVersion: Returns true if this role was deserialised from an older value.
//-----------------------------------------------------------------------------
	public boolean isOldVersion()
	{
		// True once FabricNodeRoleConverter has mapped a legacy PROCESSOR_NODE value; nothing
		// shown clears it again.
		return oldVersion;
	}
	
//-----------------------------------------------------------------------------
//	toString: Returns the string representation of the Fabric Node Role.
//-----------------------------------------------------------------------------
	public String toString()
	{
		// Each role needs a case here, or toString() throws.
		switch (this)
		{
			case MANAGEMENT_NODE: return "Management Node";
			case TASK_NODE: return "Task Node";
			default: throw new RuntimeException("Invalid FabricNodeRole!");
		}
	}
}	// end FabricNodeRole
