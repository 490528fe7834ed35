package com.alvitra.lib.dispatcher;

import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.CloneableDataObject;

/**
 * Name and description shared by the data constraints; the subclasses add the values that a
 * constraint accepts.
 */
public abstract class AbstractDataConstraint extends CloneableDataObject implements DataConstraint {

    private String name;
    private String description;

    protected AbstractDataConstraint(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public AbstractDataConstraint clone() {
        return (AbstractDataConstraint) super.clone();
    }

    /**
     * Constraints of the same class are equal when name and description are; the subclasses add
     * their values.
     */
    @Override
    public boolean equals(Object other) {
        return (this == other) || (other != null && other.getClass() == getClass() &&
            Utils.equalsNullSafe(name, ((AbstractDataConstraint) other).name) &&
            Utils.equalsNullSafe(description, ((AbstractDataConstraint) other).description));
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
