/*
 * Constraint store whose add, update and remove callbacks are all empty, so no extra work runs
 * when constraints change.
 */
package com.alvitra.sef.dispatcher;

class ClientDataConstraintStore extends ExchangeDataConstraintStore {

	@Override
	protected void onAddConstraint(ExchangeDataConstraint contraint) throws ExchangeException {
	}

	@Override
	protected void onUpdateConstraint(ExchangeDataConstraint constraint) throws ExchangeException {
	}

	@Override
	protected void onRemoveConstraint(ExchangeDataConstraint contraint) {
	}

}
