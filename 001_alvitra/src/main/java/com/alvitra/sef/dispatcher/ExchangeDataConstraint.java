package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.DataConstraint;

/**
 * The data constraint bound to an exchange.
 */
interface ExchangeDataConstraint extends DataConstraint {

    @Override
    public String getModel();

    public String getTableName();

    /**
     * Reports through the boolean whether the updater changed the constraint.
     */
    public boolean update(AbstractFabricDataConstraint.Updater updater);

}
