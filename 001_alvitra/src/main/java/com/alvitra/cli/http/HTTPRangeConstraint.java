/*
 * Keeps a range constraint locally by delegating each call to a
 * com.alvitra.lib.dispatcher.RangeConstraint and rethrowing that library's
 * EventDispatcherException as HTTPFabricException, so callers see only the fabric exception type;
 * no call goes over the connection.
 */
package com.alvitra.cli.http;

import com.alvitra.lib.dispatcher.EventDispatcherException;
import com.alvitra.sdo.enums.RangeConstraintType;
import com.alvitra.sef.RangeConstraint;

class HTTPRangeConstraint implements RangeConstraint
{
	/**
	 * Assigned only in the constructor shown here, so every getter and setter reads or changes the
	 * same underlying object.
	 */
	protected com.alvitra.lib.dispatcher.RangeConstraint underlyingRange;

	HTTPRangeConstraint(String name, String descr, Object minValue, Object maxValue) throws HTTPFabricException
	{
		try
		{
			// If the underlying constructor rejects the name or bounds, the failure surfaces as
			// HTTPFabricException and no instance is created.
			underlyingRange = new com.alvitra.lib.dispatcher.RangeConstraint(name, descr, minValue, maxValue);
		}
		catch(EventDispatcherException ex)
		{
			throw new HTTPFabricException(ex);
		}
	}

	@Override public String getName()
	{
		return underlyingRange.getName();
	}

	@Override public String getDescription()
	{
		return underlyingRange.getDescription();
	}

	@Override public void setDescription(String descr)
	{
		underlyingRange.setDescription(descr);
	}

	@Override public boolean matchesValue(Object value)
	{
		return underlyingRange.matchesValue(value);
	}

	@Override public RangeConstraintType getType()
	{
		return underlyingRange.getType();
	}

	@Override public Object getMaxValue()
	{
		return underlyingRange.getMaxValue();
	}

	@Override public Object getMinValue()
	{
		return underlyingRange.getMinValue();
	}

	@Override public void setMaxValue(Object maxValue) throws HTTPFabricException
	{
		try
		{
			underlyingRange.setMaxValue(maxValue);
		}
		catch(EventDispatcherException ex)
		{
			throw new HTTPFabricException(ex);
		}
	}

	@Override public void setMinValue(Object minValue) throws HTTPFabricException
	{
		try
		{
			underlyingRange.setMinValue(minValue);
		}
		catch(EventDispatcherException ex)
		{
			throw new HTTPFabricException(ex);
		}
	}

	@Override public void setBoundaryValues(Object minValue, Object maxValue) throws HTTPFabricException
	{
		try
		{
			// A failure on either bound is reported as one HTTPFabricException that wraps the
			// original cause.
			underlyingRange.setBoundaryValues(minValue, maxValue);
		}
		catch(EventDispatcherException ex)
		{
			throw new HTTPFabricException(ex);
		}
	}
}
