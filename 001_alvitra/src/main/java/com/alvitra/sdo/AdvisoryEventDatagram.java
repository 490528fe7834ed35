package com.alvitra.sdo;

/**
 * An advisory event is used as an advisory message for the operating infrastructure.
 */
public interface AdvisoryEventDatagram extends ImmutableEventDatagram {

    // Constants
    
    /**
     * A String containing the name of the Advisory semantic type.
     */
    public static final String SEMANTIC_TYPE_NAME = "advisory";

    // Properties

    /**
     * A String containing an optional correlation identifier for this advisory event.
     * @return A String containing an optional correlation identifier for this advisory event.
     */
    public String getCorrelationId();

    /**
     * A byte array containing an optional correlation identifier for this advisory event.
     * @return A byte array containing an optional correlation identifier for this advisory event.
     */
    public byte[] getCorrelationIdAsBytes();

    /**
     * Sets the correlation identifier for this advisory event.
     * @param correlationId A String containing an optional correlation identifier
     *                      for this advisory event.
     */
    public void setCorrelationId(String correlationId);

    /**
     * Sets the correlation identifier for this advisory event.
     * @param correlationId A byte array containing an optional correlation identifier
     *                      for this advisory event.
     */
    public void setCorrelationIdAsBytes(byte[] correlationId);

    /**
     * Sets the eventKey for this advisory event.
     * @param eventKey A String containing the eventKey associated with this advisory event.
     */
    public void setEventKey(String eventKey);

    /**
     * Sets the eventGroupId for this advisory event.
     * @param groupId A String containing the eventGroupId associated with this advisory event.
     */
    public void setEventGroupId(String groupId);
}
