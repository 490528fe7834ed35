/*
 * Named object that adds a description and a rename that can throw SchedulerException.
 */
package com.alvitra.sef.scheduler;

import com.alvitra.sdo.NamedObject;

public interface DescribedNamedObject extends NamedObject {

    void setName(String newName) throws SchedulerException;

    String getDescription();
    void setDescription(String description);
}
