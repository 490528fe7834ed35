/*
 * Declares a read-only view of an accessor as an EntityReference: where it runs, which component
 * it belongs to, its request timeout and flags, and the session it is attached to.
 */
package com.alvitra.sef.moderator;

import java.util.List;

/**
 * The AccessorReference interface returns details about an existing Accessor instance.
 */
public interface AccessorReference extends EntityReference
{
	public String getAccessorName();
	public String getName();
	public String getNodeName();
	public String getComponentType();
	public String getComponentName();
	public ComponentModel getComponentModel();
	public long getRequestTimeout();
	public String getSLSessionName();
	public boolean isSpecial();
	public boolean isInstant();
	public boolean hasStateListener();
	public boolean autoSwitching();
	public boolean isAvailable();
	public String getActualNodeName();
	/**
	 * Links to the session view, whose getAccessorName leads back to this accessor by name.
	 */
	public AccessorSessionReference getSession();
	public List<String> listBoundEventIds();
}	// end AccessorReference
