/*
 * Proxies a range constraint held by the server: each query sends getModerator,
 * lookupRangeConstraint with the constraint name, then the queried method, and casts the checked
 * answer.
 */
package com.alvitra.cli.http;

import com.alvitra.sdo.enums.RangeConstraintType;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.RangeConstraintReference;

public class HTTPRangeConstraintReference extends HTTPConstraintReference implements RangeConstraintReference
{
	HTTPRangeConstraintReference(String name, HTTPFabricConnection connection)	{
		this(name, null, connection);
	}

	HTTPRangeConstraintReference(String name, EventScope scope, HTTPFabricConnection connection)	{
		super(name, scope, connection);
		// Set after the superclass constructor so that the lookup step of each call chain names
		// lookupRangeConstraint.
		getMethod = "lookupRangeConstraint";
	}

	@Override public RangeConstraintType getType()
	{
		Object result = invoke("getType", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, RangeConstraintType.class);

		return (RangeConstraintType) result;
	}

	@Override public Object getMinValue()
	{
		Object result = invoke("getMinValue", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, Object.class);

		return result;
	}

	@Override public Object getMaxValue()
	{
		Object result = invoke("getMaxValue", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, Object.class);

		return result;
	}

	@Override public boolean matchesValue(Object value)
	{
		// The value is tested against the range on the server, not locally, and the Boolean answer
		// is unboxed for the caller.
		Object result = invoke("matchesValue", new Object[] {value});
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);

		return ((Boolean)result).booleanValue();
	}
}
