package com.alvitra.sef.moderator;

/**
 * The AccessorSessionReference interface returns details about an existing Accessor
 * session.
 */
public interface AccessorSessionReference extends RequestConsumerReference
{
	/**
	 * Identifies the session itself; getAccessorName() names the Accessor that owns it.
	 */
	public String getSessionName();
	public String getAccessorComponentName();
	public String getAccessorName();
	/**
	 * True when this is the accessor's SL session.
	 */
	public boolean isSLSession();
}	// end AccessorSessionReference
