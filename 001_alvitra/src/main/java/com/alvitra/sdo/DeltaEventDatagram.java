package com.alvitra.sdo;

import java.util.List;
import java.util.Map;

/**
 * Event datagram used to capture deltaEvents of a value
 * changing over time.
 */
public interface DeltaEventDatagram extends EventDatagram {

     /**
      * Gets the block value of a non numerical datatype.
      * @return the value immutable snapshot.
      */
    public Object getBeforeImage()
            throws SecurityViolationException, SDOException;

    /**
     * Sets the value of a non numerical datatype.
     * @param image immutable snapshot before the change.
     * @Throws SDOException problem parsing image
     */
    public void setBeforeImage(Object image) throws SecurityViolationException, SDOException;


    /**
     * Gets the block value of a non numerical datatype.
     * @return the value immutable snapshot.
     */
    public Object getAfterImage()
            throws SecurityViolationException, SDOException;

    /**
     * Sets the value of a non numerical datatype.
     * @param image immutable snapshot after the change.
     * @Throws SDOException problem parsing image
     */
    public void setAfterImage(Object image) throws SecurityViolationException, SDOException;


    /**
     * Checks if before image equals after image.
     * @Returns true if equals
     */
    public boolean equals();

    /**
     * Gets the elements that have been change since the last
     * getBeforeImage call.
     * @return a list of elements  that have been change
     *   since the last getBeforeImage call.
     */
    public List<String> getDeltaElements();

    /**
     * Gets a map of the before image elements and their corresponding values
     * that have been changed. The map is keyed by the following:
     * <ul>
     * <li>key: element name
     * <li>value: $beforeImageElement|$afterImageElement
     * </ul>
     * @return a map of the element and delta value images
     */
    public Map<String, Object> getDeltas();
}
