/*
 * Presents an ExchangeDomainConstraint through the DomainConstraint interface. Reads such as name,
 * description, type, matching and the typed value lists go straight to the underlying domain.
 * Edits are only recorded in an Updater as pending added and removed values, except clear, which
 * is passed directly through. bind attaches a reference, copies its exchange role into the
 * Updater, and rebuilds the transient Updater when it is missing. prepareForUpdate hands out a
 * clone with an empty Updater of its own.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.enums.DomainConstraintType;
import com.alvitra.sef.DomainConstraint;
import com.alvitra.sef.moderator.ExchangeRole;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fabric domain constraint (fabric layer).
 * <p> Implementation of {@link DomainConstraint}.
 */
class FabricDomainConstraintImpl extends AbstractFabricDataConstraint implements DomainConstraint {

    /**
     * Only this field survives Java serialization. reference and updater are transient and come
     * back null, which bind detects through updater.
     */
    ExchangeDomainConstraint underlyingDomain;
    transient DomainConstraintReferenceImpl reference;
    transient Updater updater;

    FabricDomainConstraintImpl(ExchangeDomainConstraint underlyingDomain) {
        this.underlyingDomain = underlyingDomain;
        // Binds in both directions before the Updater is built; the Updater takes its name from
        // the underlying domain.
        this.underlyingDomain.bind(this);
        this.updater = new Updater(getName(), getDescription());
    }

    void bind(DomainConstraintReferenceImpl reference) {
        this.reference = reference;
        // A null updater means the object lost its transient state, for example after
        // deserialization, so the underlying binding and the Updater are recreated. The reference
        // must not be null, because its exchange role is read next.
        if (updater == null) {
            this.underlyingDomain.bind(this);
            this.updater = new Updater(getName(), getDescription());
        }
        this.updater.exchangeRole = reference.getExchangeRole();
    }

    @Override
    public String getName() {
        return this.underlyingDomain.getName();
    }

    @Override
    public String getDescription() {
        return this.underlyingDomain.getDescription() ;
    }

    @Override
    public void setDescription(String description) {
        // Only recorded in the Updater. getDescription keeps reading the underlying domain, so the
        // new text does not show through it.
        updater.setDescription(description);
    }

    @Override
    public boolean matchesValue(Object value) {
        return this.underlyingDomain.matchesValue(value);
    }

    // Добавляет набор значений одним действием.
    @Override
    public void addValues(Set<Object> values) {
    	// Unlike addValue, the bulk form does not take the values out of removedValues.
    	updater.addValues(values);
    }

    // Удаляет набор значений одним действием.
    @Override
    public void removeValues(Set<Object> values) {
    	updater.removeValues(values);
    }
    
	@Override
	public List<Object> listValues() {
        return this.underlyingDomain.listValues();
	}

    @Override
	public void addStringValue(String value) {
        // Every typed add and remove goes through the Updater's addValue or removeValue with a
        // boxed value. The list methods read the underlying domain, so pending edits never appear
        // in those lists.
        updater.addValue(value);
	}

    @Override
    public DomainConstraintType getType() {
        return this.underlyingDomain.getType();
    }

    @Override
	public void removeStringValue(String value) {
        updater.removeValue(value);
	}

    @Override
	public List<String> listStringValues() {
        return this.underlyingDomain.listStringValues();
	}

	@Override
	public void addByteValue(byte value) {
        updater.addValue(value);
	}

	@Override
	public void removeByteValue(byte value) {
        updater.removeValue(value);
	}

	@Override
	public List<Byte> listByteValues() {
        return this.underlyingDomain.listByteValues();
	}

	@Override
	public void addShortValue(short value) {
        updater.addValue(value);
	}

	@Override
	public void removeShortValue(short value) {
        updater.removeValue(value);
	}

	@Override
	public List<Short> listShortValues() {
        return this.underlyingDomain.listShortValues();
	}

	@Override
	public void addIntValue(int value) {
        updater.addValue(value);
	}

	@Override
	public void removeIntValue(int value) {
        updater.removeValue(value);
	}

	@Override
	public List<Integer> listIntValues() {
        return this.underlyingDomain.listIntValues();
	}

	@Override
	public void addLongValue(long value) {
        updater.addValue(value);
	}

	@Override
	public void removeLongValue(long value) {
        updater.removeValue(value);
	}

	@Override
	public List<Long> listLongValues() {
        return this.underlyingDomain.listLongValues();
	}

	@Override
	public void addFloatValue(float value) {
        updater.addValue(value);
	}

	@Override
	public void removeFloatValue(float value) {
        updater.removeValue(value);
	}

	@Override
	public List<Float> listFloatValues() {
        return this.underlyingDomain.listFloatValues();
	}

	@Override
	public void addDoubleValue(double value) {
        updater.addValue(value);
	}

	@Override
	public void removeDoubleValue(double value) {
        updater.removeValue(value);
	}

	@Override
	public List<Double> listDoubleValues() {
        return this.underlyingDomain.listDoubleValues();
	}

	@Override
	public void addBigDecimalValue(BigDecimal value) {
        updater.addValue(value);
	}

	@Override
	public void removeBigDecimalValue(BigDecimal value) {
        updater.removeValue(value);
	}

	@Override
	public List<BigDecimal> listBigDecimalValues() {
        return this.underlyingDomain.listBigDecimalValues();
	}

	@Override
	public void addDateValue(Date value) {
        updater.addValue(value);
	}

	@Override
	public void removeDateValue(Date value) {
        updater.removeValue(value);
	}

	@Override
	public List<Date> listDateValues() {
        return this.underlyingDomain.listDateValues();
	}
	
	@Override
	public void clear() {
		// Acts on the underlying domain at once and leaves the Updater's pending sets as they are.
		this.underlyingDomain.clear();
	}

	@Override
	Updater getUpdater() {
		return updater;
	}

    // Collects values added and removed since the last reset.
    static class Updater extends AbstractFabricDataConstraint.Updater {

        /**
         * addValue and removeValue move a value from one set to the other. For example,
         * addValue(5) then removeValue(5) leaves added empty and removed holding 5.
         */
        Set<Object> addedValues = new HashSet<>();
        Set<Object> removedValues = new HashSet<>();

        Updater(String name, String description) {
        	super(name);
        }

        Updater(String name, String description, ExchangeRole exchangeRole) {
        	super(name, description, exchangeRole);
        }

        /**
         * Synchronized on the Updater, so edits from several threads to the same constraint are
         * applied one at a time.
         */
        synchronized void addValue(Object value) {
    		addedValues.add(value);
    		removedValues.remove(value);
        }

        synchronized void removeValue(Object value) {
    		addedValues.remove(value);
    		removedValues.add(value);
        }
        
        synchronized void addValues(Set<Object> values) {
        	// A null set is ignored rather than throwing.
        	if (values != null) {
        		addedValues.addAll(values);
        	}
        }

        synchronized void removeValues(Set<Object> values) {
        	if (values != null) {
	    		addedValues.removeAll(values);
	    		removedValues.addAll(values);
        	}
        }
        
        @Override
        synchronized void reset() {
        	addedValues.clear();
        	removedValues.clear();
        }
        
    }

    FabricDomainConstraintImpl prepareForUpdate() {
    	// The clone gets a fresh Updater with empty sets and the reference's exchange role, or
    	// null when not bound. Edits to the clone therefore stay apart from the original's pending
    	// changes.
    	FabricDomainConstraintImpl result = (FabricDomainConstraintImpl) super.clone();
    	result.updater = new Updater(getName(), getDescription(), reference != null ? reference.getExchangeRole() : null);
    	return result;
    }

}
