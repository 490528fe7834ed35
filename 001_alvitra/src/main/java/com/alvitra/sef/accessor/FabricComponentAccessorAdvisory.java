package com.alvitra.sef.accessor;

import com.alvitra.sdo.advisory.AdvisoryEvent;

/**
 * Notification about state change on the Fabric Component Accessor.
 *  
 */
public final class FabricComponentAccessorAdvisory extends AdvisoryEvent {

	public static final String EVENT_ID = "advisory.fabric.ComponentAccessor";
	
	private String accessorName;
	private String resourceName;
	private String userName;
	private FabricComponentAccessorState state;
	
	/**
	 * Constructor.
	 */
	public FabricComponentAccessorAdvisory() {
		super();
		// Every instance gets the same event id, whichever constructor is used.
		eventId = EVENT_ID;
	}
	/**
	 * Constructor.
	 * @param accessorName Accessor name.
	 * @param resourceName Resource name.
	 * @param userName User name.
	 * @param state New {@link FabricComponentAccessorState}
	 */
	public FabricComponentAccessorAdvisory(String accessorName, String resourceName, String userName, FabricComponentAccessorState state) {
		// Calling this() first makes sure the event id is set before the fields are filled in.
		this();
		this.accessorName = accessorName;
		this.resourceName = resourceName;
		this.userName = userName;
		// None of the values are checked, so any of them may be null.
		this.state = state;
	}

	/**
	 * Returns an accessor name.
	 * @return Accessor's name.
	 */
	public String getAccessorName() {
		return accessorName;
	}

	/**
	 * Returns a remote resource name.
	 * @return Resource's name.
	 */
	public String getResourceName() {
		return resourceName;
	}
	
	/**
	 * Returns a remote user (application) name.
	 * @return User's name.
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Returns an accessor state ({@link FabricComponentAccessorState}).
	 * @return Accessor's state.
	 * @see FabricComponentAccessorState
	 */
	public FabricComponentAccessorState getState() {
		return state;
	}
}
