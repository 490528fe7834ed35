package com.alvitra.sef;

import com.alvitra.sdo.enums.RangeConstraintType;

/**
 * Interface for the range data constraint.
 * 
 */
public interface RangeConstraint extends DataConstraint {

	/**
	 * Get constraint's Range type.
	 * @return Range type.
	 */
	RangeConstraintType getType();
	
	/**
	 * Get range's minimum value.
	 * @return Minimum value.
	 */
	Object getMinValue();
	/**
	 * Set range's minimum value.
	 * @param value Minimum value.
	 * @throws InvalidRangeBoundaryTypeException if the value type does not correspond to the range type.
	 */
	void setMinValue(Object value) throws InvalidRangeBoundaryTypeException;
	/**
	 * Get range's maximum value.
	 * @return Maximum value.
	 */
	Object getMaxValue();
	/**
	 * Set range's maximum value.
	 * @param value Maximum value.
	 * @throws InvalidRangeBoundaryTypeException if the value type does not correspond to the range type.
	 */
	void setMaxValue(Object value) throws InvalidRangeBoundaryTypeException;
	
	/**
	 * Set a range boundary values. Sets Min and Max values for a range constraint.
	 * @param minValue New minimum boundary value.
	 * @param maxValue New maximum boundary value.
	 * @throws InvalidRangeBoundaryTypeException if a value type does not correspond to the range type.
	 */
	void setBoundaryValues(Object minValue, Object maxValue) throws InvalidRangeBoundaryTypeException;
}
