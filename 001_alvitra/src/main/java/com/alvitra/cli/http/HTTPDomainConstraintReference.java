package com.alvitra.cli.http;

import com.alvitra.sdo.enums.DomainConstraintType;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.DomainConstraintReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reference to a domain constraint that allows options and properties 
 * of the constraint to be manipulated. The constraint domain is used to 
 * verify, if a value is within the set of predefined values. 
 * Depending on the constraint type, the inspection can be different.
 * 
 */
public class HTTPDomainConstraintReference extends HTTPConstraintReference 
	implements DomainConstraintReference 
{
	/**
	 * Creates a domain constraint reference with a specified name. 
	 * The reference will have no event scope limitation set 
	 * regardless, whether or not one was set for the referenced 
	 * constraint.
	 * @param name name of the referenced entity
	 * @param connection the fabric connection used by the reference
	 */
	HTTPDomainConstraintReference(String name, HTTPFabricConnection connection) {
		// A null scope means the reference carries no event scope limit, whatever scope the
		// referenced constraint has.
		this(name, null, connection);
	}
	
	/**
	 * Creates a domain constraint reference with a specified name and 
	 * event scope.
	 * @param name name of the referenced entity
	 * @param scope the event scope limitation for which the constraint 
	 * reference was requested
	 * @param connection the fabric connection used by the reference
	 */
	HTTPDomainConstraintReference(
		String name, EventScope scope, HTTPFabricConnection connection
	) {
		super(name, scope, connection);
		// The lookup name sets the first step of every remote call, so all operations act on the
		// domain constraint found under this name.
		this.getMethod = "lookupDomainConstraint";
	}
	
	/**
	 * Returns the type of the domain constraint.
	 * @see com.alvitra.sdo.enums.DomainConstraintType
	 * @return the type of the domain constraint
	 */
	@Override
	public DomainConstraintType getType() 
	{
		Object[] parameters = new Object[0];

		Object result = invoke("getType", parameters);
		
		HTTPFabricConnection.processServerAnswer(
			result, DomainConstraintType.class
		);
		
		return (DomainConstraintType) result;
	}

	/**
	 * Performs a value validation of a <code>Number</code>, 
	 * <code>String</code> or <code>Character</code> value instance.
	 * @param value the value to inspect
	 * @return true if the value/range check was successful, 
	 * false otherwise
	 */
	@Override
	public boolean matchesValue(Object value) 
	{
		// The value goes to the server as the only argument, and the match is decided remotely,
		// not in this process.
		Object[] parameters = new Object[] { value };

		Object result = invoke("matchesValue", parameters);
		
		HTTPFabricConnection.processServerAnswer(
			result, Boolean.class
		);
		
		return (Boolean) result;
	}

	/**
	 * Lists all predefined String values of this constraint.
	 * @return all predefined String values of this constraint
	 */
	@Override
	public List<String> listStringValues() 
	{
		Object[] parameters = new Object[0];

		Object result = invoke("listStringValues", parameters);

		// The server returns a list as an Object array, which is checked before iterating; each
		// element is checked again below.
		HTTPFabricConnection.processServerAnswer(
			result, Object[].class
		);

		List<String> values = new ArrayList<String>();
		for (Object value : (Object[]) result) {
			HTTPFabricConnection.processServerAnswer(
				value, String.class
			);
			values.add((String) value);
		}

		return values;
	}

	/**
	 * Lists all predefined Byte values of this constraint.
	 * @return all predefined Byte values of this constraint
	 */
	@Override
	public List<Byte> listByteValues() 
	{		
		Object[] parameters = new Object[0];

		Object result = invoke("listByteValues", parameters);

		HTTPFabricConnection.processServerAnswer(
			result, Object[].class
		);

		List<Byte> values = new ArrayList<Byte>();
		for (Object value : (Object[]) result) {
			HTTPFabricConnection.processServerAnswer(
				value, Number.class
			);
			
			// Any Number is accepted and narrowed, because the server may send a wider numeric
			// type; for example an Integer of 300 becomes the byte 44.
			values.add(((Number) value).byteValue());
		}

		return values;
	}

	/**
	 * Lists all predefined Short values of this constraint.
	 * @return all predefined Short values of this constraint
	 */
	@Override
	public List<Short> listShortValues() 
	{
		Object[] parameters = new Object[0];

		Object result = invoke("listShortValues", parameters);

		HTTPFabricConnection.processServerAnswer(
			result, Object[].class
		);

		List<Short> values = new ArrayList<Short>();
		for (Object value : (Object[]) result) {
			HTTPFabricConnection.processServerAnswer(
				value, Number.class
			);

			// Narrowing keeps only the low 16 bits; for example the int 70000 becomes the short
			// 4464.
			values.add(((Number) value).shortValue());
		}

		return values;
	}

	/**
	 * Lists all predefined Integer values of this constraint.
	 * @return all predefined Integer values of this constraint
	 */
	@Override
	public List<Integer> listIntValues() 
	{
		Object[] parameters = new Object[0];

		Object result = invoke("listIntValues", parameters);

		HTTPFabricConnection.processServerAnswer(
			result, Object[].class
		);

		List<Integer> values = new ArrayList<Integer>();
		for (Object value : (Object[]) result) {
			HTTPFabricConnection.processServerAnswer(
				value, Number.class
			);

			// A Long element beyond the int range is truncated to its low 32 bits instead of being
			// rejected.
			values.add(((Number) value).intValue());
		}

		return values;
	}

	/**
	 * Lists all predefined Long values of this constraint.
	 * @return all predefined Long values of this constraint
	 */
	@Override
	public List<Long> listLongValues() 
	{
		Object[] parameters = new Object[0];

		Object result = invoke("listLongValues", parameters);

		HTTPFabricConnection.processServerAnswer(
			result, Object[].class
		);

		List<Long> values = new ArrayList<Long>();
		for (Object value : (Object[]) result) {
			HTTPFabricConnection.processServerAnswer(
				value, Number.class
			);
			
			values.add(((Number) value).longValue());
		}

		return values;		
	}

	/**
	 * Lists all predefined Float values of this constraint.
	 * @return all predefined Float values of this constraint
	 */
	@Override
	public List<Float> listFloatValues() 
	{
		Object[] parameters = new Object[0];

		Object result = invoke("listFloatValues", parameters);

		HTTPFabricConnection.processServerAnswer(
			result, Object[].class
		);

		List<Float> values = new ArrayList<Float>();
		for (Object value : (Object[]) result) {
			HTTPFabricConnection.processServerAnswer(
				value, Number.class
			);

			// Double elements are rounded to the nearest float, so values needing more precision
			// change slightly.
			values.add(((Number) value).floatValue());
		}

		return values;
	}

	/**
	 * Lists all predefined Double values of this constraint.
	 * @return all predefined Double values of this constraint
	 */
	@Override
	public List<Double> listDoubleValues() 
	{
		Object[] parameters = new Object[0];

		Object result = invoke("listDoubleValues", parameters);

		HTTPFabricConnection.processServerAnswer(
			result, Object[].class
		);

		List<Double> values = new ArrayList<Double>();
		for (Object value : (Object[]) result) {
			HTTPFabricConnection.processServerAnswer(
				value, Number.class
			);

			values.add(((Number) value).doubleValue());
		}

		return values;
	}

	/**
	 * Lists all predefined Date values of this constraint.
	 * @return all predefined Date values of this constraint
	 */
	@Override
	public List<Date> listDateValues() 
	{
		Object[] parameters = new Object[0];

		Object result = invoke("listDateValues", parameters);

		HTTPFabricConnection.processServerAnswer(
			result, Object[].class
		);

		List<Date> values = new ArrayList<Date>();
		for (Object value : (Object[]) result) {
			HTTPFabricConnection.processServerAnswer(
				value, Date.class
			);
			
			values.add((Date) value);
		}

		return values;		
	}
	
	/**
	 * Lists all predefined BigDecimal values of this constraint.
	 * @return all predefined BigDecimal values of this constraint
	 */
	@Override
	public List<BigDecimal> listBigDecimalValues() 
	{
		Object[] parameters = new Object[0];

		Object result = invoke("listBigDecimalValues", parameters);

		HTTPFabricConnection.processServerAnswer(
			result, Object[].class
		);

		List<BigDecimal> values = new ArrayList<BigDecimal>();
		for (Object value : (Object[]) result) {
			HTTPFabricConnection.processServerAnswer(
				value, BigDecimal.class
			);
			
			values.add((BigDecimal) value);
		}

		return values;	
	}
}
