/*
 * Presents a FabricDomainConstraintImpl as a globally scoped domain-constraint reference at a
 * given fabric address. Construction stores the impl and at once binds this reference to it. After
 * that, every query is forwarded unchanged to the impl, so name, type, membership tests and value
 * lists reflect its state at call time.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.DomainConstraint;
import com.alvitra.sdo.enums.DomainConstraintType;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.DomainConstraintReference;
import com.alvitra.sef.moderator.ExchangeRole;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * <code>DomainConstraintReferenceImpl</code> is a reference to a fabric domain constraint component.
 */
class DomainConstraintReferenceImpl extends EntityReferenceImpl
    implements DomainConstraintReference, ExchangeDataConstraintReference<DomainConstraint> {

    /**
     * Package-visible and reassignable; each delegating method reads it at call time.
     */
    FabricDomainConstraintImpl underlyingDomain;


    /**
     * The field must be set before bind(), because bind dereferences it. A null impl makes
     * construction fail with a NullPointerException.
     */
    DomainConstraintReferenceImpl(FabricDomainConstraintImpl underlyingDomain, FabricAddress componentAddress) {
        super(ExchangeRole.DOMAIN_CONSTRAINT, componentAddress, EventScope.GLOBAL);
        this.underlyingDomain = underlyingDomain;
        bind();
    }

    /**
     * Returns the impl's own underlyingDomain field, not the impl, so callers reach the library
     * DomainConstraint directly.
     */
    @Override
    public DomainConstraint getUnderlyingConstraint() {
        return underlyingDomain.underlyingDomain;
    }


    @Override
    public void bind() {
        underlyingDomain.bind(this);
    }


    @Override
    public String getName() {
        return underlyingDomain.getName();
    }

    @Override
    public String getDescription() {
        return underlyingDomain.getDescription();
    }

    @Override
    public DomainConstraintType getType() {
        return underlyingDomain.getType();
    }

    @Override
    public boolean matchesValue(Object value) {
        return underlyingDomain.matchesValue(value);
    }

    /**
     * Each typed list method returns whatever the impl returns for that type; no conversion or
     * copying happens here.
     */
    @Override
    public List<String> listStringValues() {
        return underlyingDomain.listStringValues();
    }

    @Override
    public List<Byte> listByteValues() {
        return underlyingDomain.listByteValues();
    }

    @Override
    public List<Short> listShortValues() {
        return underlyingDomain.listShortValues();
    }

    @Override
    public List<Integer> listIntValues() {
        return underlyingDomain.listIntValues();
    }

    @Override
    public List<Long> listLongValues() {
        return underlyingDomain.listLongValues();
    }

    @Override
    public List<Float> listFloatValues() {
        return underlyingDomain.listFloatValues();
    }

    @Override
    public List<Double> listDoubleValues() {
        return underlyingDomain.listDoubleValues();
    }

    @Override
    public List<BigDecimal> listBigDecimalValues() {
        return underlyingDomain.listBigDecimalValues();
    }

    @Override
    public List<Date> listDateValues() {
        return underlyingDomain.listDateValues();
    }
}
