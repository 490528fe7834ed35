package com.alvitra.sef.dispatcher;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.schema.collection.AbstractDataCollectionProxy;
import com.alvitra.lib.utils.Utils;

import java.lang.reflect.InvocationTargetException;

/**
 * This proxy class can be used to invoke methods on objects that belongs to collections remotely or locally
 */
@SuppressWarnings("serial")
public abstract class AbstractAccessibleObjectForCollectionsProxy extends AbstractAccessibleObjectProxy<AccessibleObjectComponent>
{
	/**
	 * Invokes specified method on local or remote proxy object.
	 * <p>All specified arguments must be straightforward values or immutable objects, otherwise the access to their properties, or their setters/getters will not be distributed within the system due to copying them.
	 * <p>After invocation the argument values should not be changed - this causes undefined behavior of the entire system because of changed values are not copied for efficiency. It's very recommended considering all arguments as only readable values.
	 * <p>All other objects should contain integer identifiers with distribution capability (see {@link AccessibleObjectProxy}) to pass them in messages.  
	 *
	 * @param methodName
	 * @param args
	 */
	protected void invokeCollectionsMethod(String methodName, Object... args)
	{
		try
		{
			invokeMethod(methodName, args);
		}
		catch (InvocationTargetException e)
		{
			// Remote failures surface as unchecked dataspace exceptions, so callers need not
			// handle InvocationTargetException.
			throw unwrapInvocationTargetExceptionToDataspace(e);
		}
	}

	/**
	 * Invokes specified method on local or remote proxy object and returns a result.
	 * <p>All specified arguments must be straightforward values or immutable objects, otherwise the access to their properties or their setters/getters will not be distributed within the system due to copying them.
	 * <p>The result must be straightforward values or returned object of currently processed method on remote node. The cross field objects for collections or accessible object for collections or user transient objects cannot be returned as result. Actions must have void result.
	 * <p>After invocation the argument values should not be changed - this causes undefined behavior of the entire system because of changed values are not copied for efficiency. It's very recommended considering all arguments as only readable values.   
	 *
	 * @param <T>
	 * @param methodName
	 * @param resultClass
	 * @param args
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected <T> T invokeCollectionsMethodWithReturn(String methodName, Class<T> resultClass, Object... args)
	{
		try
		{
			Object result = invokeMethodWithReturn(methodName, args);
			// A null result skips the type check and is returned as null for any requested class.
			if (result == null)
				return null;
			if (!resultClass.isAssignableFrom(result.getClass()))
				throw new DataspaceException("Wrong result class received '" + result.getClass() + "', expecting '" + resultClass + "'.");
			return (T)result;
		}
		catch (InvocationTargetException e)
		{
			throw unwrapInvocationTargetExceptionToDataspace(e);
		}
	}
	
	/**
	 * Helper method that unwraps invocation target exceptions. If the exception of target is dataspace exception, then it returns the transformed exception
	 * 
	 * @param exception
	 * @return
	 */
	protected DataspaceException unwrapInvocationTargetExceptionToDataspace(InvocationTargetException exception)
	{
		// A dataspace exception from the target is rethrown unchanged; any other cause is wrapped
		// with code 458, keeping its message.
		if(exception.getTargetException() instanceof DataspaceException)
			return (DataspaceException)exception.getTargetException();
		else
		if(exception.getTargetException() != null)
			return new DataspaceException(exception.getTargetException(), exception.getTargetException().getMessage(), "00000", 458);
		else
			return new DataspaceException(exception, exception.getMessage(), "00000", 458);
	}
	
	/**
	 * Tries to unwrap encapsulated exception in the thrown exception. If encapsulated exception cannot be casted to specified exception class, it rethrows the dataspace exception. 
	 * 
	 * @param exception
	 * @param exceptionClazz
	 * @return
	 */
	protected <T> T unwrapDataspaceExceptionTo(DataspaceException exception, Class<T> exceptionClazz)
	{
		// Returns the cause only when it matches the requested class; otherwise the original
		// dataspace exception is thrown.
		if(exception.getCause() != null && exceptionClazz.isAssignableFrom(exception.getCause().getClass()))
			return exceptionClazz.cast(exception.getCause());
		else
			throw exception;				
	}
	
	/**
	 * This interface defines how executor will handle different cases of proxy objects
	 * 
	 * @param <T>
	 */
	public interface RemoteRequestExecutor<T>
	{
		/**
		 * Specified object is not a proxy object and cannot be taken into consideration
		 * 
		 * @return
		 */
		T objectNotProxy();
		/**
		 * Specified object is this object
		 * 
		 * @return
		 */
		T objectTheSame();
		/**
		 * Specified object has the same property class and managed to the same accessor connection
		 * 
		 * @return
		 */
		T objectInTheSameAccessor(); 
		
		/**
		 * Specified object is managed by another property or accessor but to the same node on which the accessor resides
		 * 
		 * @param propertyClass
		 * @param managedProperty
		 * @param collectionName
		 * @return
		 */
		T objectInTheSameNode(String propertyClass, String managedProperty, String collectionName);
		/**
		 * Specified object is managed by another accessor on the the same sysplex if the accessor's node
		 * 
		 * @param hostNode
		 * @param propertyClass
		 * @param managedProperty
		 * @param collectionName
		 * @return
		 */
		T objectInTheSameSysplex(String hostNode, String propertyClass, String managedProperty, String collectionName);
		/**
		 * Specified object is managed by another accessor on another sysplex of the accessor's node
		 * 
		 * @param hostNode
		 * @param propertyClass
		 * @param managedProperty
		 * @param collectionName
		 * @return
		 */
		T objectInOtherSysplex(String hostNode, String propertyClass, String managedProperty, String collectionName);
	}
	
	/**
	 * Executes remote request in executor. Depends on location of the specified object the request can be:
	 * <ul>
	 * 	<li>the same object</li>
	 * 	<li>object managed by the same property</li>
	 * 	<li>object managed by another property</li>
	 * 	<li>object accessed from accessor set from client session</li>
	 *  <li>object managed on the same node</li>
	 *  <li>object managed on another node in the same sysplex</li>
	 *  <li>object managed on other node in other sysplex</li>
	 * </ul>
	 *    
	 * @param targetAccessible
	 * @param executor
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	protected <T> T executeRemoteRequest(Object targetAccessible, RemoteRequestExecutor<T> executor)
	{
		// Objects that are not collection proxies cannot be located, so the executor decides how
		// to treat them.
		if(!(targetAccessible instanceof AbstractAccessibleObjectForCollectionsProxy))
			return executor.objectNotProxy();
		
		AccessibleObjectComponent destinationAccessor = ((AbstractAccessibleObjectForCollectionsProxy)targetAccessible).accessor;
		
		String destinationCollectionName = null;
		if (targetAccessible instanceof AbstractDataCollectionProxy)
			destinationCollectionName = ((AbstractDataCollectionProxy)targetAccessible).getCollectionName();
		
		String sourceCollectionName = null;
		if (this instanceof AbstractDataCollectionProxy)
			sourceCollectionName = ((AbstractDataCollectionProxy)this).getCollectionName(); 
		
		// Two proxies of the same collection on the same fully named accessor are treated as the
		// same object even if they are distinct instances.
		if (targetAccessible == this || (
				(destinationCollectionName != null && sourceCollectionName != null) &&
				destinationCollectionName.equals(sourceCollectionName) &&
				destinationAccessor.getComponentFullNameWithNode().equals(accessor.getComponentFullNameWithNode())
			)
		)
		{ //we work with the same object or with property that can be from other accessor
			return executor.objectTheSame();
		}
		else
		{
			// Identity comparison: only the very same accessor instance counts as the same
			// accessor.
			if (destinationAccessor == accessor)
			{
				return executor.objectInTheSameAccessor();
			}
			else
			{
				// Node names are compared null-safely, so two accessors with no node name count as
				// the same node.
				if (Utils.equalsNullSafe(destinationAccessor.getActualNodeName(), accessor.getActualNodeName()))
				{
					return executor.objectInTheSameNode(destinationAccessor.getComponentType(), destinationAccessor.getComponentName(), destinationCollectionName);
				}
				else
				{
					// A node the accessor can look up in the fabric is in the same sysplex; one it
					// cannot find is treated as another sysplex.
					if (accessor.lookupFabricNode(destinationAccessor.getActualNodeName()) != null)
					{
						return executor.objectInTheSameSysplex(destinationAccessor.getActualNodeName(), destinationAccessor.getComponentType(), destinationAccessor.getComponentName(), destinationCollectionName);
					}
					else
					{
						return executor.objectInOtherSysplex(destinationAccessor.getActualNodeName(), destinationAccessor.getComponentType(), destinationAccessor.getComponentName(), destinationCollectionName);
					}
				}
			}
		}
	}

}
