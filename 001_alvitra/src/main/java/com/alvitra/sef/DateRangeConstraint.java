package com.alvitra.sef;

import java.util.Date;

/**
 * A type constraint that defines a minimum and maximum date range that data must be within.
 */
public interface DateRangeConstraint extends DataConstraint {


    /**
     * Returns the minimum date that this constraint enforces. This can be null if no such limit exists.
     * @return  boundary date or null
     */
    public Date getMinValue();

    /**
     * Set the minimum date that this constraint enforces. If set to null, no minimum date limit will be enforced.
     * If there is a maximum date contraint, the min value must be <= max value.
     * @param minValue  minimum date
     * @throws FabricRuntimeException if there is a max value limit and it is less than minValue
     */
    public void setMinValue(Date minValue);

    
    /**
     * Returns the maximum date that this constraint enforces. This can be null if no such limit exists.
     * @return  boundary date or null
     */
    public Date getMaxValue();

    /**
     * Set the maximum date that this constraint enforces. If set to null, no maximum date limit will be enforced.
     * If there is a minimum date constraint, the max value must be >= min value.
     * @param maxValue  maximum date
     * @throws FabricRuntimeException if there is a min value limit and it is greater than maxValue
     */
    public void setMaxValue(Date maxValue);

    /**
     * Set both boundary values (min and max) and ensure that the min is <= max. Setting a limit to null will cause it to
     * not be enforced.
     * @param minValue  minimum date
     * @param maxValue  maximum date
     * @throws FabricRuntimeException if there is a max value limit and it is less than minValue
     */
    public void setBoundaryValues(Date minValue, Date maxValue);

}
