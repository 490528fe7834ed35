/*
 * Presents a fabric range constraint as a global-scope entity reference in the range-constraint
 * role. Name, description, type, bounds and value matching are all forwarded to the wrapped
 * FabricRangeConstraintImpl, which the constructor binds back to this reference.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.RangeConstraint;
import com.alvitra.sdo.enums.RangeConstraintType;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ExchangeRole;
import com.alvitra.sef.moderator.RangeConstraintReference;

/**
 * Implementation of {@link RangeConstraintReference} interface
 */

class RangeConstraintReferenceImpl extends EntityReferenceImpl
implements RangeConstraintReference, ExchangeDataConstraintReference<RangeConstraint> {

    /**
     * Every method dereferences this field, so a null argument to the constructor makes them throw
     * NullPointerException.
     */
    FabricRangeConstraintImpl underlyingRange;
    
    RangeConstraintReferenceImpl(FabricRangeConstraintImpl underlyingRange, FabricAddress componentAddress) {
        super(ExchangeRole.RANGE_CONSTRAINT, componentAddress, EventScope.GLOBAL);
        this.underlyingRange = underlyingRange;
        // Must follow the field assignment, because bind dereferences underlyingRange.
        bind();
    }

	@Override
	public RangeConstraint getUnderlyingConstraint() {
		// Returns the inner constraint held by the wrapper, not the wrapper itself.
		return underlyingRange.underlyingRange;
	}
    
    @Override
    public void bind() {
    	underlyingRange.bind(this);
    }
    
    @Override
    public String getName() {
    	return underlyingRange.getName();
    }
    
    @Override
    public String getDescription() {
    	return underlyingRange.getDescription();
    }
    
    @Override
    public RangeConstraintType getType() {
    	return underlyingRange.getType();
    }
    
    @Override
    public Object getMinValue() {
    	return underlyingRange.getMinValue();
    }
    
    @Override
    public Object getMaxValue() {
    	return underlyingRange.getMaxValue();
    }

	@Override
	public boolean matchesValue(Object value) {
		return underlyingRange.matchesValue(value);
	}
    
}
