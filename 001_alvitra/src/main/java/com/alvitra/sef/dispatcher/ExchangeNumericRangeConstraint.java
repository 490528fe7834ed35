/*
 * Deprecated numeric range constraint stored in its own table; update always returns false and
 * leaves the constraint unchanged, whatever the updater holds.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.NumericRangeConstraint;

/**
 * Numeric data constraint
 * @deprecated
 */
@Deprecated
class ExchangeNumericRangeConstraint extends NumericRangeConstraint implements ExchangeDataConstraint {

    ExchangeNumericRangeConstraint(String name, String description, Number minValue, Number maxValue) {
        super(name, description, minValue, maxValue);
    }

    @Override
    public String getTableName() {
        return "NUMERIC_RANGE_CONSTRAINTS";
    }

    @Override
    public synchronized boolean update(AbstractFabricDataConstraint.Updater abstractUpdater) {
        return false;
    }
}
