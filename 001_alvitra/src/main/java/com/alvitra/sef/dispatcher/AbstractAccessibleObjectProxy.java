package com.alvitra.sef.dispatcher;

import com.alvitra.ds.mf.SLDataspaceCall;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.dii.AccessibleObjectProxy;

import java.lang.reflect.InvocationTargetException;

/**
 * This class represents a proxy implementation of remote-accessible object for arbitrary accessor component. 
 *
 * @param <T>
 */
@SuppressWarnings("serial")
public class AbstractAccessibleObjectProxy<T extends AccessibleObjectComponentSimple> implements AccessibleObjectProxy<T>
{
	/** Object identifier. The value 0 is reserved for unknown object identifier. */
	protected long oid = 0;
	/** Accessor used to invoke GC operations on target component. */
	protected transient T accessor = null;

	@Override
	public long getId()
	{
		return oid;
	}

	@Override
	public void setId(long oid)
	{
		this.oid = oid;
	}

	@Override
	public void setAccessor(T accessor)
	{
		this.accessor = accessor;
	}

	/**
	 * Invokes specified method on local or remote proxy object.
	 * <p>
	 * All specified arguments must be straightforward values or immutable objects, otherwise the
	 * access to their properties, or their setters/getters will not be distributed within the
	 * system due to copying them.
	 * <p>
	 * After invocation the argument values should not be changed - this causes undefined behavior of
	 * the entire system because of changed values are not copied for efficiency. It's very
	 * recommended considering all arguments as only readable values.
	 * <p>
	 * All other objects should contain integer identifiers with distribution capability (see
	 * {@link AccessibleObjectProxy}) to pass them in messages.
	 * 
	 * @param methodName
	 * @param args methods arguments
	 */
	protected void invokeMethod(String methodName, Object[] args) throws InvocationTargetException
	{
		// Without an accessor the timeout is 0; invokeRequest then fails with an error response,
		// which becomes an InvocationTargetException.
		SLDataspaceCall call = new SLDataspaceCall(oid, methodName, args, accessor != null ? accessor.getRequestTimeout() : 0);
		SLResponse response = invokeRequest("e.sys.sl.DataspaceCall", call);
		if (!response.isOK())
		{
			if (response.getException() != null)
				throw new InvocationTargetException(response.getException());
			else if (response.getText() != null)
				throw new InvocationTargetException(new Exception(response.getText()));
			else
				throw new InvocationTargetException(new Exception("Error response received."));
		}
	}

	/**
	 * Invokes specified method on local or remote proxy object and returns a result.
	 * <p>
	 * All specified arguments must be straightforward values or immutable objects, otherwise the
	 * access to their properties or their setters/getters will not be distributed within the system
	 * due to copying them.
	 * <p>
	 * The result must be straightforward values or returned object of currently processed method on
	 * remote node. The cross field objects for collections or accessible object for collections or
	 * user transient objects cannot be returned as result. Actions must have void result.
	 * <p>
	 * After invocation the argument values should not be changed - this causes undefined behavior of
	 * the entire system because of changed values are not copied for efficiency. It's very
	 * recommended considering all arguments as only readable values.
	 * 
	 * @param <T>
	 * @param methodName
	 * @param resultClass
	 * @param args methods arguments
	 * @return result of method invocation
	 */
	@SuppressWarnings("unchecked")
	protected <T> T invokeMethodWithReturn(String methodName, Class<T> resultClass, Object... args) throws InvocationTargetException
	{
		Object result = invokeMethodWithReturn(methodName, args);
		if (result == null)
			return null;
		else if (!resultClass.isAssignableFrom(result.getClass()))
			throw new InvocationTargetException(null, "Wrong result class received '" + result.getClass() + "', expecting '" + resultClass + "'.");
		else
			return (T)result;
	}

	/**
	 * Invokes specified method on local or remote proxy object and returns a result.
	 * <p>
	 * All specified arguments must be straightforward values or immutable objects, otherwise the
	 * access to their properties or their setters/getters will not be distributed within the system
	 * due to copying them.
	 * <p>
	 * The result must be straightforward values or returned object of currently processed method on
	 * remote node. The cross field objects for collections or accessible object for collections or
	 * user transient objects cannot be returned as result. Actions must have void result.
	 * <p>
	 * After invocation the argument values should not be changed - this causes undefined behavior of
	 * the entire system because of changed values are not copied for efficiency. It's very
	 * recommended considering all arguments as only readable values.
	 * 
	 * @param methodName
	 * @param args methods arguments
	 * @return result of method invocation
	 */
	protected Object invokeMethodWithReturn(String methodName, Object[] args) throws InvocationTargetException
	{
		// Unlike invokeMethod, this call passes no request timeout.
		SLDataspaceCall call = new SLDataspaceCall(oid, methodName, args);
		SLResponse response = invokeRequest("e.sys.sl.DataspaceCall", call);
		if (!response.isOK())
		{
			if (response.getException() != null)
				throw new InvocationTargetException(response.getException());
			else if (response.getText() != null)
				throw new InvocationTargetException(new Exception(response.getText()));
			else
				throw new InvocationTargetException(new Exception("Error response received."));
		}
		Object result = response.getObject();

		try
		{
			// Returned proxies, directly or inside an Object array, get this proxy's accessor so
			// they can make further remote calls.
			if (result instanceof AccessibleObjectProxy)
			{
				((AccessibleObjectProxy<T>)result).setAccessor(accessor);
			}
			else if (result != null && result instanceof Object[])
			{
				Object [] res = (Object[])result;
				for (Object obj:res)
					if (obj instanceof AccessibleObjectProxy)
					{
						((AccessibleObjectProxy<T>)obj).setAccessor(accessor);
					}
			}
		}
		catch (Throwable e)
		{
			// Ignore
		}
		
		return result;
	}

	/**
	 * Invokes statement request in MF accessor.
	 * 
	 * @param eventID dataspace request event identification string
	 * @param requestObj request object
	 * @return {@link SLResponse} result of request execution in accessor
	 */
	protected SLResponse invokeRequest(String eventID, Object requestObj)
	{
		try
		{
			if (accessor == null)
				throw new Exception("Accessor is not set to proxy object.");

			// Requests through one accessor are serialised on the accessor object.
			synchronized (accessor)
			{
				ImmutableEventDatagram reply = accessor.raiseSystemRequest(accessor.createOpaqueEvent(eventID, requestObj), accessor.getRequestTimeout());
				if (reply == null)
					return new SLResponse("Received response is null.", false);
				else if (!(reply instanceof OpaqueEvent))
					return new SLResponse("Received response has wrong type.", false);
				else
					return (SLResponse)(((OpaqueEvent)reply).getData());
			}
		}
		catch (Exception e)
		{
			// Every failure, including a missing accessor, is returned as an error response
			// instead of thrown.
			return new SLResponse(e);
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (accessor != null)
			{
				// Object id 0 is used for the cache erase call, which names the object to erase by
				// passing oid as argument.
				SLDataspaceCall call = new SLDataspaceCall(0, "eraseFromObjectCache", new Object[] { oid });
				invokeRequest("e.sys.sl.DataspaceCall", call);
				accessor = null;
			}
		}
		finally
		{
			super.finalize();
		}
	}
}
