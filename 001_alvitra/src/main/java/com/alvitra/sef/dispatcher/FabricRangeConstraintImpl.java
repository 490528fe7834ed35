/*
 * Gives a range-constraint view over an ExchangeRangeConstraint. All reads, such as name,
 * description, type, bounds and matching, come from the underlying range. Writes to the
 * description and bounds are staged in an Updater instead of being applied, so getMinValue and
 * getMaxValue keep returning the underlying values. prepareForUpdate clones the object and gives
 * the copy a fresh Updater, so edits are staged apart from the original. The reference and updater
 * are transient, and bind rebuilds the updater when it is missing.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.enums.RangeConstraintType;
import com.alvitra.sef.InvalidRangeBoundaryTypeException;
import com.alvitra.sef.RangeConstraint;
import com.alvitra.sef.moderator.ExchangeRole;

class FabricRangeConstraintImpl extends AbstractFabricDataConstraint implements RangeConstraint {
    ExchangeRangeConstraint underlyingRange;

    transient RangeConstraintReferenceImpl reference;
    transient FabricRangeConstraintImpl.Updater updater;

    FabricRangeConstraintImpl(ExchangeRangeConstraint underlyingRange) {
        this.underlyingRange = underlyingRange;
        // Links the underlying range back to this view before the updater is built from its name
        // and description.
        this.underlyingRange.bind(this);
        this.updater = new FabricRangeConstraintImpl.Updater(getName(), getDescription());
    }

    void bind(RangeConstraintReferenceImpl reference) {
        this.reference = reference;
        // When the transient updater is absent, the back-link and the updater are restored before
        // the exchange role is set. This keeps the role assignment below from dereferencing null.
        if (updater == null) {
            this.underlyingRange.bind(this);
            this.updater = new FabricRangeConstraintImpl.Updater(getName(), getDescription());
        }
        // Every bind copies the reference's current exchange role into the updater.
        updater.exchangeRole = reference.getExchangeRole();
    }

    public String getName() {
        return underlyingRange.getName();
    }

    public String getDescription() {
        return underlyingRange.getDescription();
    }

    public void setDescription(String description) {
        updater.setDescription(description);
    }

    public boolean matchesValue(Object value) {
        return underlyingRange.matchesValue(value);
    }

    public RangeConstraintType getType() {
        return underlyingRange.getType();
    }

    public Object getMinValue() {
        return underlyingRange.getMinValue();
    }

    public synchronized void setMinValue(Object minValue) throws InvalidRangeBoundaryTypeException {
        // checkValueType validates the value and returns what is staged. If it throws
        // InvalidRangeBoundaryTypeException, the staged minimum stays unchanged.
        updater.minValue = underlyingRange.checkValueType(minValue);
    }

    public Object getMaxValue() {
        return underlyingRange.getMaxValue();
    }

    public synchronized void setMaxValue(Object maxValue) throws InvalidRangeBoundaryTypeException {
        updater.maxValue = underlyingRange.checkValueType(maxValue);
    }

    /**
     * Synchronized and re-entrant with the two setters. If minValue is accepted and maxValue is
     * rejected, the new minimum stays staged while the exception propagates.
     */
    public synchronized void setBoundaryValues(Object minValue, Object maxValue) throws InvalidRangeBoundaryTypeException {
        setMinValue(minValue);
        setMaxValue(maxValue);
    }

    FabricRangeConstraintImpl.Updater getUpdater() {
        return updater;
    }

    static class Updater extends AbstractFabricDataConstraint.Updater {
        Object minValue;
        Object maxValue;

        Updater(String name, String description) {
            super(name, description);
        }

        Updater(String name, String description, ExchangeRole exchangeRole) {
            super(name, description, exchangeRole);
        }

        /**
         * Clears only the staged bounds. The name, description and role held by the base Updater
         * are kept.
         */
        void reset() {
            this.minValue = null;
            this.maxValue = null;
        }
    }

    FabricRangeConstraintImpl prepareForUpdate() {
        FabricRangeConstraintImpl result = (FabricRangeConstraintImpl)super.clone();
        // The copy gets its own Updater, so staging on it never touches this object's updater. Its
        // role is null when no reference has been bound yet.
        result.updater = new FabricRangeConstraintImpl.Updater(getName(), getDescription(), reference != null ? reference.getExchangeRole() : null);
        return result;
    }
}
