package com.alvitra.sef.scheduler;

import java.util.Date;
import java.util.UUID;

/**
 * Represents an object maintained by scheduler.
 */
public interface SchedulerObject
    extends DescribedNamedObject {

    /**
     * Returns the globally unique ID of the object.
     *
     * @return the globally unique ID of the object.
     */
    UUID getOID();

    /**
     * Returns the originating author of the object.
     *
     * @return the originating author of the object.
     */
    String getAuthor();

    /**
     * Returns the current user of the object.
     *
     * @return the current user of the object.
     */
    String getOwner();

    /**
     * Returns the time the object was created.
     *
     * @return the time the object was created.
     */
    Date getCreationTime();

    /**
     * Returns the time the object was last updated.
     *
     * @return the time the object was last updated.
     */
    Date getLastUpdateTime();
}
