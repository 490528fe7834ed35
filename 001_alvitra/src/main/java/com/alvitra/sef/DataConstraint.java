package com.alvitra.sef;

import com.alvitra.sdo.NamedObject;

/**
 * A DataConstraint defines a set of properties that must be met
 * in order to associate a particular value with it.
 */
public interface DataConstraint extends NamedObject {
    
    
    
    /**
     * Get the description of this data constraint. For GUI purposes, this should be a short sentence describing
     * the expected data to remain within the data that is matched within this constraint.  Can be empty or null;
     * @return  description
     */
    public String getDescription();
    
    /**
     * Set the description of this data constraint. For GUI purposes, this should be a short sentence describing
     * the expected data to remain within the data that is matched within this constraint.  Can be empty or null;
     * @param description
     */
    public void setDescription(String description);


    /**
     * Indicate whether or not the provided object matches this constraint
     * @param value object to test
     * @return true if the <code>value</code> matches this constraint, false otherwise.
     */
    public boolean matchesValue(Object value);
    
    
}
