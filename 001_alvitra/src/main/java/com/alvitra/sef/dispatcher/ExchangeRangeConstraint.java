/*
 * Range constraint linked to a fabric-side implementation through a transient field; an update
 * applies only the non-null fields of an updater and reports whether anything changed.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.EventDispatcherException;
import com.alvitra.lib.dispatcher.RangeConstraint;
import com.alvitra.sef.InvalidRangeBoundaryTypeException;
import com.alvitra.sef.moderator.RangeConstraintReference;

class ExchangeRangeConstraint extends RangeConstraint implements ExchangeDataConstraint {

	transient FabricRangeConstraintImpl fabricImpl;

	ExchangeRangeConstraint(String name, String description, Object minValue, Object maxValue)
		throws EventDispatcherException {
		super(name, description, minValue, maxValue);
	}

	@Override
	public String getTableName() {
		return "RANGE_CONSTRAINTS";
	}

	void bind(FabricRangeConstraintImpl fabricImpl) {
		this.fabricImpl = fabricImpl;
	}
	
	RangeConstraintReference getReference() {
		// bind must have been called first; otherwise fabricImpl is null and this throws
		// NullPointerException.
		return fabricImpl.reference;
	}

	@Override
	public synchronized boolean update(AbstractFabricDataConstraint.Updater abstractUpdater) {
		// The updater must be a FabricRangeConstraintImpl.Updater. For example, with only maxValue
		// set, only the upper bound changes and true is returned; with all fields null it returns
		// false.
		FabricRangeConstraintImpl.Updater updater = (FabricRangeConstraintImpl.Updater)abstractUpdater;
		boolean result = false;

		if (updater.description != null) {
			setDescription(updater.description);
			result = true;
		}

		if (updater.minValue != null) {
			doSetMinValue(updater.minValue);
			result = true;
		}

		if (updater.maxValue != null) {
			doSetMaxValue(updater.maxValue);
			result = true;
		}
		return result;
	}

	protected Object checkValueType(Object value) throws InvalidRangeBoundaryTypeException {
		try {
			// Dispatcher errors are rethrown as InvalidRangeBoundaryTypeException with the
			// original as cause.
			return doCheckValueType(value);
		} catch (EventDispatcherException e) {
			throw new InvalidRangeBoundaryTypeException(e);
		}
	}
}
