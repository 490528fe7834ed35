package com.alvitra.cli.http;

import com.alvitra.sdo.enums.DomainConstraintType;
import com.alvitra.sef.DomainConstraint;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Implementation of a domain constraint, which contains a set of values using which specific 
 * values can be verified.
 */
class HTTPDomainConstraint implements DomainConstraint {
	/**
	 * Domain constraint of the backing dispatcher.
	 */
	protected com.alvitra.lib.dispatcher.DomainConstraint underlyingDomain;
	
	/**
	 * Creates the constraint instance using a specified name and description.
	 * @param name the name of the created constraint
	 * @param description an arbitrary description text, describing the semantics of the constraint
	 * @param constraintValues initial set of values for the constraint
	 */
	HTTPDomainConstraint(String name, String description, Set<Object> constraintValues)
	{
		// Every operation runs on this local dispatcher constraint; no method here makes a remote
		// call, so changes stay in this process.
		this.underlyingDomain = new com.alvitra.lib.dispatcher.DomainConstraint(
			name, description, constraintValues
		);
	}
	
	/**
	 * @see com.alvitra.sef.DomainConstraint#getName()
	 */
	@Override
	public String getName() {
		return this.underlyingDomain.getName();
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#getDescription()
	 */
	@Override
	public String getDescription() {
		return this.underlyingDomain.getDescription();
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#setDescription(java.lang.String)
	 */
	@Override
	public void setDescription(String description) {
		this.underlyingDomain.setDescription(description);
	}
	
	/**
	 * @see com.alvitra.sef.DomainConstraint#matchesValue(java.lang.Object)
	 */
	@Override
	public boolean matchesValue(Object value) {
		// The result comes entirely from the wrapped constraint, including how it handles a null
		// value or a value of a different type.
		return this.underlyingDomain.matchesValue(value);		
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#getType()
	 */
	@Override
	public DomainConstraintType getType() {
		return this.underlyingDomain.getType();
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#addValues(java.util.Set)
	 */
	@Override
	public void addValues(Set<Object> values) {
		// The whole set is passed to the wrapped constraint as given; how duplicates and nulls are
		// handled is left to it.
		this.underlyingDomain.addValues(values);
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#removeValues(java.util.Set)
	 */
	@Override
	public void removeValues(Set<Object> values) {
		this.underlyingDomain.removeValues(values);		
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#listValues()
	 */
	@Override
	public List<Object> listValues() {
		// The wrapped constraint's list is returned directly, without a copy made here.
		return this.underlyingDomain.listValues();
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#addBigDecimalValue(java.math.BigDecimal)
	 */
	@Override
	public void addBigDecimalValue(BigDecimal val) {
		this.underlyingDomain.addBigDecimalValue(val);
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#addByteValue(byte)
	 */
	@Override
	public void addByteValue(byte val) {
		this.underlyingDomain.addByteValue(val);
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#addDateValue(java.util.Date)
	 */
	@Override
	public void addDateValue(Date val) {
		this.underlyingDomain.addDateValue(val);
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#addDoubleValue(double)
	 */
	@Override
	public void addDoubleValue(double val) {
		this.underlyingDomain.addDoubleValue(val);
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#addFloatValue(float)
	 */
	@Override
	public void addFloatValue(float val) {
		this.underlyingDomain.addFloatValue(val);
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#addIntValue(int)
	 */
	@Override
	public void addIntValue(int val) {
		this.underlyingDomain.addIntValue(val);
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#addLongValue(long)
	 */
	@Override
	public void addLongValue(long val) {
		this.underlyingDomain.addLongValue(val);		
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#addShortValue(short)
	 */
	@Override
	public void addShortValue(short val) {
		this.underlyingDomain.addShortValue(val);
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#addStringValue(java.lang.String)
	 */
	@Override
	public void addStringValue(String val) {
		this.underlyingDomain.addStringValue(val);
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#listBigDecimalValues()
	 */
	@Override
	public List<BigDecimal> listBigDecimalValues() {
		return this.underlyingDomain.listBigDecimalValues();
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#listByteValues()
	 */
	@Override
	public List<Byte> listByteValues() {
		return this.underlyingDomain.listByteValues();
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#listDateValues()
	 */
	@Override
	public List<Date> listDateValues() {
		return this.underlyingDomain.listDateValues();
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#listDoubleValues()
	 */
	@Override
	public List<Double> listDoubleValues() {
		return this.underlyingDomain.listDoubleValues();
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#listFloatValues()
	 */
	@Override
	public List<Float> listFloatValues() {
		return this.underlyingDomain.listFloatValues();
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#listIntValues()
	 */
	@Override
	public List<Integer> listIntValues() {
		return this.underlyingDomain.listIntValues();
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#listLongValues()
	 */
	@Override
	public List<Long> listLongValues() {
		return this.underlyingDomain.listLongValues();
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#listShortValues()
	 */
	@Override
	public List<Short> listShortValues() {
		return this.underlyingDomain.listShortValues();
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#listStringValues()
	 */
	@Override
	public List<String> listStringValues() {
		return this.underlyingDomain.listStringValues();
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#removeBigDecimalValue(java.math.BigDecimal)
	 */
	@Override
	public void removeBigDecimalValue(BigDecimal val) {
		this.underlyingDomain.removeBigDecimalValue(val);
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#removeByteValue(byte)
	 */
	@Override
	public void removeByteValue(byte val) {
		this.underlyingDomain.removeByteValue(val);
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#removeDateValue(java.util.Date)
	 */
	@Override
	public void removeDateValue(Date val) {
		this.underlyingDomain.removeDateValue(val);
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#removeDoubleValue(double)
	 */
	@Override
	public void removeDoubleValue(double val) {
		this.underlyingDomain.removeDoubleValue(val);		
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#removeFloatValue(float)
	 */
	@Override
	public void removeFloatValue(float val) {
		this.underlyingDomain.removeFloatValue(val);
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#removeIntValue(int)
	 */
	@Override
	public void removeIntValue(int val) {
		this.underlyingDomain.removeIntValue(val);
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#removeLongValue(long)
	 */
	@Override
	public void removeLongValue(long val) {
		this.underlyingDomain.removeLongValue(val);
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#removeShortValue(short)
	 */
	@Override
	public void removeShortValue(short val) {
		this.underlyingDomain.removeShortValue(val);		
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#removeStringValue(java.lang.String)
	 */
	@Override
	public void removeStringValue(String val) {
		this.underlyingDomain.removeStringValue(val);
	}

	/**
	 * @see com.alvitra.sef.DomainConstraint#clear()
	 */
	@Override
	public void clear() {
		// This clears only the local wrapped constraint; no server entity is changed.
		this.underlyingDomain.clear();
	}
}
