/*
 * Marks scheduler objects that have an owner, restating getOwner from SchedulerObject.
 */
package com.alvitra.sef.scheduler;

public interface OwnedObject extends SchedulerObject {

    @Override
    String getOwner();
}
