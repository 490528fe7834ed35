/*
 * Declares a read-only view of a domain constraint: a description, its DomainConstraintType, a
 * value test, and one typed value list per supported Java type, from String to Date.
 */
package com.alvitra.sef.moderator;

import com.alvitra.sdo.enums.DomainConstraintType;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * The DomainConstraintReference interface returns details about an existing domain
 * constraint.
 */
public interface DomainConstraintReference extends EntityReference
{

	public String getDescription();
	public DomainConstraintType getType();
	/**
	 * Takes an untyped Object, so a value can be tested without choosing one of the typed lists.
	 */
	public boolean matchesValue(Object value);

	public List<String> listStringValues();
	public List<Byte> listByteValues();
	public List<Short> listShortValues();
	public List<Integer> listIntValues();
	public List<Long> listLongValues();
	public List<Float> listFloatValues();
	public List<Double> listDoubleValues();
	public List<BigDecimal> listBigDecimalValues();
	public List<Date> listDateValues();

}	// end DomainConstraintReference
