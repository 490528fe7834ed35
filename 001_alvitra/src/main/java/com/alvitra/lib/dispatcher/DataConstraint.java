/*
 * Named, described constraint tagged with a model that tests whether a value satisfies it.
 */
package com.alvitra.lib.dispatcher;

import com.alvitra.sdo.NamedObject;

public interface DataConstraint extends NamedObject {

    String getModel();

    String getDescription();
    void setDescription(String description);

    boolean matchesValue(Object value);

}
