package com.alvitra.ds.schema.collection;

import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultProperties;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObject;

/**
 * Base class for collection iterators.
 */
public abstract class AbstractIterator implements AccessibleObject
{
	/**
	 * Shared cursor over the select result; hasNext and next move it forward only.
	 */
	protected RowSetNavigator navigator = null;
	protected int columnIndex;

	/**
	 * One property value shared by all iterators, computed once when the class loads.
	 */
	protected static int resultProperties = 0;
	
	static
	{
		resultProperties = ResultProperties.getProperties(2, 1, 1 , 1, 0);
	}
	
	/**
	 * Constructor creates an iterator based on the command return. Throws runtime
	 * exception if the result is error
	 * 
	 * @param result - select result
	 * @param columnIndex - index of the returned column
	 */
	public AbstractIterator(Result result, int columnIndex)
	{
		// Throws before the navigator is set if the result is an error or not a data result, so a
		// built iterator always has a navigator.
		this.columnIndex = columnIndex;

		AbstractCollection.checkResultNotError(result);
		
		AbstractCollection.checkResultIsData(result);
		
		navigator = result.getNavigator();
	}
	
	public boolean hasNext(Session session)
	{
		// True while the cursor is not yet on the last row; for an empty result it is false from
		// the start.
		return !navigator.isEmpty() && !navigator.isLast();
	}
	
	public Object next(Session session)
	{
		// Moves first, then reads, so the first call returns the first row.
		navigator.next();
		
		return navigator.getCurrent(columnIndex);
	}
	
	public abstract void remove(Session session);
}
