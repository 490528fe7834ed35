/*
 * Read-only view of a range constraint: its type, description, untyped min/max bounds, and a test
 * of a value against it.
 */
package com.alvitra.sef.moderator;

import com.alvitra.sdo.enums.RangeConstraintType;

public interface RangeConstraintReference extends EntityReference {

    String getDescription();
    
    RangeConstraintType getType();
    
    Object getMinValue();
    
    Object getMaxValue();
    
    boolean matchesValue(Object value);

}
