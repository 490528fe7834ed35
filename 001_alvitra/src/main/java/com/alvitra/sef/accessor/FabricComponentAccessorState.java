package com.alvitra.sef.accessor;

/**
 *  A set of events that provide information about the current Managed Resource and Session state. 
 */
public enum FabricComponentAccessorState { 
	/** Notification of the accessor creation and registration for a component resource. */
	ACCESSOR_OPENED,
	/** Notification of accessor removal when connection with wrapped accessible is terminated. */
	ACCESSOR_CLOSED,
	/** Notification of the controlled resource known unavailable (reasons may vary). */
	RESOURCE_UNAVAILABLE,
	/** Notification of the controlled resource became available for use again. */
	RESOURCE_RECOVERED,
	/** This state is registered if during controlled resource disconnection an accessor 
	 * has been performed(e.g. during switching process). */
	UNAVAILABLE_RESOURCE_ACCESSED,
	/** Notification of an unsuccessful accessor session synchronization attempt during resource switching or resynchronization operation. */
	SESSION_ESTABLISHING_FAILED,
	/** Notification of an automatic initiation of the accessor resynchronization because of:<br/>
	 *    - observing resource availability or <br/>
	 *    - detecting any deviations in resource trigger set compared to session information known by the accessor. */ 
	AUTOMATIC_RESYNC;	
}
