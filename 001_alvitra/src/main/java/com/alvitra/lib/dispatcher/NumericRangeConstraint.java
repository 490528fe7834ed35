/*
 * Deprecated constraint accepting Number values inside an inclusive range stored as doubles. Every
 * path that sets bounds goes through doSetValues, which orders the pair, so the stored minimum
 * does not exceed the maximum whatever order the arguments arrive in. Matching converts the
 * candidate to double and tests both ends, and equality adds an exact bound comparison to the
 * superclass check.
 */
package com.alvitra.lib.dispatcher;

@Deprecated
public class NumericRangeConstraint extends AbstractDataConstraint {
	
//================================================================================
//	Constants
//================================================================================
	
    /** Constraint model name */
    public static final String MODEL = "Numeric Range";

//================================================================================
//	Fields
//================================================================================
	
    private double minValue;    
    private double maxValue;
    
//================================================================================
//	Constructors
//================================================================================
	
    public NumericRangeConstraint(String name, String description, Number minValue, Number maxValue) {
		super(name, description);
		// Bounds are read through doubleValue, so a null argument throws NullPointerException and
		// long values beyond 2^53 may round.
		doSetValues(minValue.doubleValue(), maxValue.doubleValue());
	}
    
//================================================================================
//	DataConstraint implementation
//================================================================================

	@Override
	public String getModel() {
		return ( MODEL );
	}

	@Override
	public boolean matchesValue(Object value) {
		// instanceof is false for null, so null and non-numeric values never match.
		return ( value instanceof Number && doMatchesValue((Number)value) );
	}

//================================================================================
//	Public methods
//================================================================================
	
	/**
	 * Gets minimal value.
	 * @return minimal value
	 */
	public double getMinValue() {
		return minValue;
	}
	
	/**
	 * Sets minimal value.
	 * @param minValue - new minimal value
	 */
	public void setMinValue(Number minValue) {
		// The current max is reused, so a min above it swaps roles: range [0, 10] with
		// setMinValue(15) becomes [10, 15].
		doSetValues(minValue.doubleValue(), maxValue);
	}

	/**
	 * Gets maximal value.
	 * @return maximal value
	 */
	public double getMaxValue() {
		return maxValue;
	}
	
	/**
	 * Sets maximal value.
	 * @param maxValue - new maximal value
	 */
	public void setMaxValue(Number maxValue) {
		// Likewise [0, 10] with setMaxValue(-5) becomes [-5, 0].
		doSetValues(minValue, maxValue.doubleValue());
	}

	/**
	 * Sets boundary values.
	 * @param minValue - new minimal value
	 * @param maxValue - new maximal value
	 */
	public void setBoundaryValues(Number minValue, Number maxValue) {
		doSetValues(minValue.doubleValue(), maxValue.doubleValue());
	}
	
//================================================================================
//	Internal methods
//================================================================================

	private void doSetValues(double minValue, double maxValue) {
		// Arguments (10, 2) store min 2 and max 10; a NaN argument makes both fields NaN, after
		// which every comparison fails and nothing matches.
		this.minValue = Math.min(minValue, maxValue);
		this.maxValue = Math.max(minValue, maxValue);
	}

	private boolean doMatchesValue(Number value) {
		double val = value.doubleValue();
		// Both ends are inclusive: [2, 10] accepts 2 and 10 but not 10.5.
		return ( minValue <= val && maxValue >= val );
	}
	
//================================================================================
//	Overridden methods
//================================================================================

	@Override
	public NumericRangeConstraint clone() {
		return ( (NumericRangeConstraint)super.clone() );
	}	
	
	@Override
	public boolean equals(Object other) {
		// Bounds are compared with ==, so 0.0 and -0.0 count as equal while NaN bounds never do.
		return ( this == other || (other instanceof NumericRangeConstraint && 
				super.equals(other) && minValue == ((NumericRangeConstraint)other).minValue &&
				maxValue == ((NumericRangeConstraint)other).maxValue ) );
	}
}
