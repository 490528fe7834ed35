package com.alvitra.sef;

/**
 * Interface for specific case of the numeric range data constraint.
 * 
 */
public interface NumericRangeConstraint extends DataConstraint {

	/**
	 * Get range's minimum double value.
	 * @return Minimum value.
	 */
	double getMinValue();
	/**
	 * Set range's minimum value.
	 * @param value Minimum value.
	 */
	void setMinValue(Number value);
	/**
	 * Get range's maximum double value.
	 * @return Maximum value.
	 */
	double getMaxValue();
	/**
	 * Set range's maximum value.
	 * @param value Maximum value.
	 */
	void setMaxValue(Number value);
	/**
	 * Set a range boundary values. Sets Min and Max values for a range constraint.
	 * @param minValue New minimum boundary value.
	 * @param maxValue New maximum boundary value.
	 */
	void setBoundaryValues(Number minValue, Number maxValue);
}
