package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.DateRangeConstraint;

import java.util.Date;

/**
 * This class represents a range constraint applied on the date.
 */
@Deprecated
class ExchangeDateRangeConstraint extends DateRangeConstraint implements ExchangeDataConstraint
{
    /**
     * Plain constructor with no fabric binding, unlike the domain constraint.
     */
    ExchangeDateRangeConstraint(String rangeName,
                                String description,
                                Date minDate,
                                Date maxDate)
    {
        super(rangeName, description, minDate, maxDate);
    }

    /**
     * Get the database table name associated with this constraint.
     * 
     * @return the database table name
     */
    public String getTableName()
    {
        return "DATE_RANGE_CONSTRAINTS";
    }

    /**
     * Updates are not supported; the constraint is left unchanged.
     */
    @Override
    public synchronized boolean update(AbstractFabricDataConstraint.Updater updater)
    {
        return false;
    }

}
