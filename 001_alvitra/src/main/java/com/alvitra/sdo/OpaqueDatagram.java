package com.alvitra.sdo;

/**
 * The OpaqueDatagram is used to transport serialized user data.
 * <p>
 * The Object within an instance of this class is serialized and transported
 * by the fabric.</p>
 */
public interface OpaqueDatagram extends ImmutableEventDatagram
{
	/**
	 * Event string id for the following standard format uses:
	 * <p>To indicate events carried by standard format
	 * Data Objects.</p>
	 */
	public static final String SEMANTIC_TYPE_NAME = "opaque";

	/**
	 * <p>Set the value of the key used to match publisher and subscriber topics.
	 * Normally set to the key identifying recipients registered for data
	 * publication.</p>
	 *
	 * @param eventKey The event key.
	 */
	public void setEventKey(String eventKey);

	/**
	 * Set the event group id as used for scatter gather event groupings.
	 *
	 * @param eventGroupId The Event group ID.
	 */
	public void setEventGroupId(String eventGroupId);

	/**
	 * Set the contained serialized object into the transport structure.
	 *
	 * @param obj The object to contain.
	 *
	 * @throws SDOException An error occurred while setting the object.
	 * @throws SecurityViolationException A security constraint is violated.
	 */
	public void setData(Object obj) throws SDOException, SecurityViolationException;

	/**
	 * Get the contained serialized object from the transport structure.
	 *
	 * @return The contained object.
	 *
	 * @throws SDOException An error occurred while getting the object.
	 */
	public Object getData() throws SDOException;
}
