package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.DataConstraint;

/**
 * A reference to an underlying data constraint that is bound on demand.
 */
interface ExchangeDataConstraintReference<Constraint extends DataConstraint> {

    public Constraint getUnderlyingConstraint();

    /**
     * Binds the underlying constraint on demand; call before getUnderlyingConstraint.
     */
    public void bind();

}
