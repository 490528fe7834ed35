package com.alvitra.lib.utils;

import com.alvitra.lib.loader.FabricURLClassLoader;
import com.alvitra.omf.json.utils.Primitives;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class utilities common to Java
 */
@SuppressWarnings("unchecked")
public class ClassUtils
{
	public static final Object[] NO_ARGS = new Object[0];
	public static final Class[] NO_ARGS_TYPE = new Class[0];
	
	/**
	 * Creates an instance of an object of the class name, creates an instance of the object  
	 * using the object's empty constructor.
	 * 
	 * @param caller
	 * @param className
	 * @param onThread
	 * @return object - an instance of the object which has no parmaenter constructor
	 * @throws UtilitiesException
	 */
	public static Object createFromClassName(Object caller, String className, boolean onThread) throws UtilitiesException
	{
		Object retObj = null;
		String callerMessage = caller==null ? "unspecified" : caller.getClass().getName();
		if (className.length() == 0) throw new UtilitiesException("Unspecified Class Exception: Instantiating Class " + caller + ".");
		if (className.length() == 0) throw new UtilitiesException("Null Class Exception: Instantiating Class " + caller + ".");
		try
		{
			// When onThread is false and a caller is given, the caller's own loader is used.
			// Otherwise the thread context loader is used.
			retObj = createInstance(
					loadClass(className,!onThread && caller!=null ? 
							caller.getClass().getClassLoader() : 
							getDefaultClassLoader())
					);
		} catch (ClassNotFoundException ex)
		{
			throw new UtilitiesException("Class Not Found Exception: " + ex.getMessage() + ". Instantiating Class " + callerMessage + ".");
		} catch (IllegalAccessException ex)
		{
			throw new UtilitiesException("Illegal Access Exception: " + ex.getMessage() + ". Instantiating Class " + callerMessage + ".");
		} catch (InstantiationException ex)
		{
			throw new UtilitiesException("Instantiation Exception: " + ex.getMessage() + ". Instantiating Class " + callerMessage + ".");
		} catch (SecurityException ex)
		{
			throw new UtilitiesException("Security Exception: " + ex.getMessage() + ". Instantiating Class " + callerMessage + ".");
		} catch (IllegalArgumentException ex)
		{
			throw new UtilitiesException("Illegal Argument Exception: " + ex.getMessage() + ". Instantiating Class " + callerMessage + ".");
		}
		return retObj;
	}

	/**
	 * Creates an instance of an object of the class name, creates an instance of the object  
	 * using the object's empty constructor.
	 * 
	 * @param caller
	 * @param className
	 * @param loader
	 * @return object - an instance of the object which has no parmaenter constructor
	 * @throws UtilitiesException
	 */
	public static Object createFromClassName(Object caller, String className, ClassLoader loader) throws UtilitiesException
	{
		Object retObj = null;
		String callerMessage = caller==null ? "unspecified" : caller.getClass().getName();
		if (className.length() == 0) throw new UtilitiesException("Unspecified Class Exception: Instantiating Class " + caller + ".");
		if (className.length() == 0) throw new UtilitiesException("Null Class Exception: Instantiating Class " + caller + ".");
		try
		{
			// A null loader falls back to the thread context loader.
			retObj = createInstance(loadClass(className,loader!=null ? loader : getDefaultClassLoader()));
		} catch (ClassNotFoundException ex)
		{
			throw new UtilitiesException("Class Not Found Exception: " + ex.getMessage() + ". Instantiating Class " + callerMessage + ".");
		} catch (IllegalAccessException ex)
		{
			throw new UtilitiesException("Illegal Access Exception: " + ex.getMessage() + ". Instantiating Class " + callerMessage + ".");
		} catch (InstantiationException ex)
		{
			throw new UtilitiesException("Instantiation Exception: " + ex.getMessage() + ". Instantiating Class " + callerMessage + ".");
		} catch (SecurityException ex)
		{
			throw new UtilitiesException("Security Exception: " + ex.getMessage() + ". Instantiating Class " + callerMessage + ".");
		} catch (IllegalArgumentException ex)
		{
			throw new UtilitiesException("Illegal Argument Exception: " + ex.getMessage() + ". Instantiating Class " + callerMessage + ".");
		}
		return retObj;
	}
	
	/**
	 * Wrapper and numeric types have no no-arg constructor, so zero values are returned for them
	 * instead. byte[] gets an empty array. Other classes need a declared no-argument constructor.
	 * Failures inside that constructor are rethrown with the original cause attached.
	 */
	private static Object createInstance(Class objClass) throws IllegalAccessException, InstantiationException, UtilitiesException
	{
		if (objClass.equals(Boolean.class)) return false;
		if (objClass.equals(Byte.class)) return (byte) 0;
		if (objClass.equals(Short.class)) return (short) 0;
		if (objClass.equals(Integer.class)) return (int) 0;
		if (objClass.equals(Long.class)) return (long) 0;
		if (objClass.equals(Float.class)) return (float) 0;
		if (objClass.equals(Double.class)) return (double) 0;
		if (objClass.equals(BigDecimal.class)) return new BigDecimal(0);
		if (objClass.equals(BigInteger.class)) return new BigInteger("0");
		if (objClass.equals(byte[].class)) return new byte[0];

		try {
			Constructor constructor = objClass.getDeclaredConstructor();
			return constructor.newInstance();
		}
		catch (NoSuchMethodException exception) {
			throw new UtilitiesException("Class has no empty constructor.");
		}
		catch (InvocationTargetException exception) {
			throw new UtilitiesException("Instantiation of object failed.", exception.getCause());
		}
	}
	
	/**
	 * Gets the URLs of the jars on the system class loader.
	 * 
	 * @return
	 */
	public static Vector<String> getSystemClassLoaderJars() 
	{
		Vector<String> urlList = new Vector<String>();
		// Cast fails with ClassCastException when the system loader is not a URLClassLoader.
		URL[] urls = ((URLClassLoader) ClassLoader.getSystemClassLoader()).getURLs();
		for (URL url : urls) {
			urlList.add(url.toString()); 
    	}
    	return urlList;
	}
	
	public static List<String> getClassLoaderJars(ClassLoader loader)
	{
		URL[] urls = null;
		
		// Any other loader type yields an empty list.
		if (loader instanceof URLClassLoader) {
			urls = ((URLClassLoader)loader).getURLs();
		}
		else if (loader instanceof FabricURLClassLoader) {
			urls = ((FabricURLClassLoader)loader).getURLs();
		}

		List<String> urlList = new ArrayList<String>();
		if (urls != null) {
			for (URL url : urls) {
				urlList.add(url.toString()); 
	    	}
	    }
    	
    	return urlList;
	}
	
    /**
     * Validates that the class name passed to this method is loadable.  Does not
     * return an instance to the class.  If the class is not available via the
     * class loader (class path), a UtilitiesException is thrown.
     *  
     * @param parent
     * @param className
     * @param onThread
     * @return
     * @throws UtilitiesException
     */
    public static Class validateFromClassName(Object parent, String className, boolean onThread) throws UtilitiesException
    {
    	if (className.length() == 0) throw new UtilitiesException("ClassNotSpecifiedException by instantiating Class " + parent.getClass().getName());
		if (className == null) throw new UtilitiesException("NullClassNameException by instantiating Class " + parent.getClass().getName());

		try
		{
			// onThread selects the context loader. Otherwise the parent's loader is used, so
			// parent must not be null.
			return loadClass(className,onThread?ClassUtils.getDefaultClassLoader():parent.getClass().getClassLoader());
		} catch (ClassNotFoundException ex)
		{
			throw new UtilitiesException("ClassNotFoundException for Class: " + ex.getMessage() + " by instantiating Class " + parent.getClass().getName());
		}
    }
    
    /**
     * Get an object's method object.
     *
     * @param clazz The object's class which the method resides in.
     * @param methodName The string name for the method object.
     * @param parameters An array of the parameter class type objects.
     *
     * @return The method object.
     */
    public static Method getMethod(Class clazz, String methodName, Class[] parameters)
    {
    	return getMethodAllowNulls(clazz,methodName,parameters,false);
    }
    
	/**
	 * Searches only methods declared directly on clazz. A null parameters array returns the first
	 * method with the name, whichever overload that is. An exact compare returns at once. A
	 * generic-only match is kept, the last such one wins, and it is returned only when no exact
	 * match exists.
	 */
	public static Method getMethodAllowNulls(Class clazz, String methodName, Class[] parameters, boolean allowNulls)
	{
    	Method method;
    	Method genericMethod = null;
    	Method[] methods = clazz.getDeclaredMethods();

    	for (int i = 0;i < methods.length;i++)
    	{
    		method = methods[i];
    		if (method.getName().equals(methodName))
    		{
	    		if (parameters==null) {
	    			return method;
	    		}
	    		else {
	    			if (compareAllowNulls(method.getParameterTypes(),parameters,false,allowNulls,false)) {
	    				return method;
	    			}
	    			else if (compareAllowNulls(method.getParameterTypes(),parameters,true,allowNulls,false)) {
	    				genericMethod = method;
	    			}
	    		}
    		}
    	}
    	return genericMethod;
	}
	
	/**
	 * Climbs superclasses until a declared method matches. Interfaces are not searched.
	 */
	public static Method getDeclaredOrInheritedMethod(Class clazz, String methodName, Class[] parameters, boolean allowNulls)
	{
		Method result = null;
		
		while ( clazz != null )
		{
			result = getMethodAllowNulls(clazz,methodName,parameters,allowNulls);
			
			if ( result != null )
				break;
			
			clazz = clazz.getSuperclass();
		}
		return result;
	}

	/**
	 * Get the declared constructor of a class whose parameter types, in the same order,
	 * are assignable from the class types in the "paramTypes" array.
	 * <p/>
	 * The number of parameters must match. A null entry in the array matches any
	 * parameter type.
	 * 
	 * @param clazz
	 * @param paramTypes  An array of the parameter class type objects.  Must be
	 * initialized.
	 * @return the matching constructor, or null if none matches
	 */
	public static Constructor getConstructor(Class clazz, Class[] paramTypes)
	{
		// Returns the first declared constructor in reflection order whose parameters accept
		// paramTypes. A null entry matches any parameter. The order of getDeclaredConstructors is
		// unspecified, so with several matches the one chosen can vary.
		Constructor ctors[] = clazz.getDeclaredConstructors();
		Constructor ctor;
		
		outer: for ( int i=0; i < ctors.length; i++ )
		{
			ctor = ctors[i];
			Class[] types = ctor.getParameterTypes();
			
			if ( types.length == paramTypes.length )
			{
				for ( int x=0; x < types.length; x++ )
				{
					if ( paramTypes[x]==null )
						continue;
					else
					if ( !types[x].isAssignableFrom(paramTypes[x]) )
						continue outer;
				}
				return ctor;
			}
		}
		return null;
	}
	
	/**
	 * Get the declared constructor of a class whose parameter types, in the same order,
	 * are assignable from the class types in the "paramTypes" array.
	 * <p/>
	 * The number of parameters must match. A null entry in the array matches any
	 * parameter type.
	 * <p/>
	 * If no constructor matches directly, the last constructor that satisfies a
	 * generic compare (allowing wrapper/primitive and array element matching) is returned.
	 * 
	 * @param clazz
	 * @param paramTypes  An array of the parameter class type objects.  Must be
	 * initialized.
	 * @return the matching constructor, or null if none matches
	 */
	public static Constructor getSatisfiableConstructor(Class clazz, Class[] paramTypes)
	{
		// Assignable matches return at once. A generic match is only remembered, and the last one
		// seen is returned when no constructor matches directly.
		Constructor ctors[] = clazz.getDeclaredConstructors();
		Constructor ctor;
		
		Constructor satisfiableConstructor=null;
		for ( int i=0; i < ctors.length; i++ )
		{
			ctor = ctors[i];
			Class[] types= ctor.getParameterTypes();
			
			if ( types.length == paramTypes.length )
			{
				boolean match=true;

				for ( int x=0; x < types.length; x++ )
				{
					if ( paramTypes[x]==null )
						continue;
					else
					if ( !types[x].isAssignableFrom(paramTypes[x]) ) {
						match=false;
						break;
					}
				}
				if (match) {
					return ctor;
				}
				else
				if ( compare(types,paramTypes,true) ) {
					satisfiableConstructor=ctor;
				}
			}
		}
		return satisfiableConstructor;
	}
	
	/**
	 * Collects public methods, including inherited ones, named methodName that can accept the
	 * given argument types. Ordering encodes preference: direct matches are inserted at the front,
	 * while var-args and numeric-cast matches are appended. The caller can therefore take the
	 * first entry as the best candidate.
	 */
	public static List<Method> findSatisfiableMethods(Class clazz, String methodName, Class[] methodParms, boolean genericsOk, boolean allowNulls) 
	{
		// A null or empty parameter array means the call has no arguments.
		boolean NO_PARAMETERS=( methodParms == null || methodParms.length == 0 );
		
		Method method;
		Method[] methods = clazz.getMethods();
		Class[] methodParameterTypes;

		List<Method> result=new ArrayList<>();
		
		for (int i = 0;i < methods.length;i++)
		{
			method = methods[i];

			if ( method.getName().equals(methodName) )
			{
				if (NO_PARAMETERS)
				{
					if (method.getParameterTypes().length == 0) {
						result.add(0, method);
					} else if (method.getParameterTypes().length == 1 && method.isVarArgs()) {
						// Zero var args is ok.
						result.add(method);
					}
				}
				else {
					boolean added = false;

					// Compare regular match
					methodParameterTypes = method.getParameterTypes();
					if (compareAllowNulls(methodParameterTypes, methodParms, genericsOk, allowNulls, false)) {
						result.add(0, method);
						added = true;
					}
					// Compare var-args; only if regular compare failed since var-args overloads are less preferred
					else  {
						if (method.isVarArgs() && methodParameterTypes.length > 0) {
							// The parameter list is one longer than the arguments, so the call
							// supplies zero var-args. Only the leading fixed parameters are
							// compared.
							if (methodParameterTypes.length == methodParms.length + 1) {
								methodParameterTypes = Arrays.copyOf(methodParameterTypes, methodParameterTypes.length - 1);
								if (compareAllowNulls(methodParameterTypes, methodParms, genericsOk, allowNulls, false)) {
									// Zero var args is ok.
									result.add(method);
									added = true;
								}
							}
							else if (methodParms.length >= methodParameterTypes.length) {
								boolean assignable = true;
								Class<?> varargParameterType = methodParameterTypes[methodParameterTypes.length - 1];
								Class<?> varargParameterTypeComponentType = varargParameterType.getComponentType();
								// Every argument from the var-args position onward must fit the
								// component type, either directly or after unboxing both sides. A
								// null argument fits any component type.
								for (int idx = methodParameterTypes.length - 1; idx < methodParms.length; idx++) {
									// In case varargParameterType is primitive but the parms are wrappers accept

									if (methodParms[idx] != null &&
										!varargParameterTypeComponentType.isAssignableFrom(methodParms[idx]) &&
										!TypeFactory.unwrapBoxer(varargParameterTypeComponentType).isAssignableFrom(
												TypeFactory.unwrapBoxer(methodParms[idx]))) {
										assignable = false;
										break;
									}
								}

								if (assignable) {
									// Builds a type list as long as the declared parameters. The
									// last slot holds the var-args array type so that the final
									// compare sees matching arity.
									Class[] methodParamsNew = Arrays.copyOf(methodParms, methodParameterTypes.length);

									// Collapse the trailing var-args into a single entry of the var-args array type
									methodParamsNew[methodParamsNew.length - 1] = varargParameterType;
									if (compare(methodParameterTypes, methodParamsNew, genericsOk)) {
										result.add(method);
										added = true;
									}
								}
							}
						}
					}

					// Numeric-cast matching is a last resort. For example, an Integer argument
					// accepts a long or Double parameter.
					if (!added) {
						// Compare with numerics cast; such matches are appended to the end of the list
						if (compareAllowNulls(methodParameterTypes, methodParms, genericsOk, allowNulls, true)) {
							result.add( method );
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Searches declared fields, including private ones, up the superclass chain. The subclass
	 * field wins when names are hidden.
	 */
	public static Field getClassField(final Class<?> clazz, final String fieldName)
			throws UtilitiesException {
		if (clazz == null) {
			throw new UtilitiesException("Field lookup exception: Class is null.");
		}
		if (fieldName == null) {
			throw new UtilitiesException("Field lookup exception: Field Name is null.");
		}
		Class<?> lookupClass = clazz;
		while (lookupClass != null) {
			try {
				return lookupClass.getDeclaredField(fieldName);
			} catch(final NoSuchFieldException e) {
				lookupClass = lookupClass.getSuperclass();
			}
		}
		throw new UtilitiesException("Class '" + clazz.getSimpleName() + "' does not have '" + fieldName + "' field.");
	}
	
	/**
	 * Filters the given methods by return type. A null returnType selects void methods only.
	 * Primitive targets are rejected because the compare would wrap them.
	 */
	public static List<Method> findSatisfiableMethodsWithReturnType(Method[] methods, Class returnType, boolean genericsOk) throws UtilitiesException
	{
		if ( methods == null )
			throw new UtilitiesException("Method find exception: Method List is null.");

		if ( methods.length == 0 )
			throw new UtilitiesException("Method find exception: Method List is empty.");
		

		boolean NO_RETURN_PARAMETER=false;

		if ( returnType == null )
			NO_RETURN_PARAMETER=true;
		else
		if ( returnType.isPrimitive() )
			throw new UtilitiesException("Method find exception: Primitive return types unsupported.");
		
		Method method;
		Class returns;
		
		List<Method> result=new ArrayList<Method>();

		for ( int i=0; i<methods.length; i++)
		{
			method=methods[i];
			returns=method.getReturnType();
			
			if ( NO_RETURN_PARAMETER ) {
				if ( method.getReturnType().getName().equals("void") )
					result.add(method);
			}
			else
			if ( compare(new Class[]{returns},new Class[]{returnType},genericsOk))
				result.add(method);
		}
		return result;
	}
	
	
	
	
	/**
	 * Verifies whether a source class can be loaded by the class loader of
	 * the current class (or by the default class loader when onThread is set).
	 * This method does not return an instance to the the source class.
	 * 
	 * @param className
	 * @param currentClass
	 * @param onThread
	 * @return true if the class "class name" could be loaded, false otherwise.
	 */
	public static boolean isClassOnPath(String className, Class currentClass, boolean onThread)
	{
		try
		{
			// currentClass is passed as the parent object, so lookup uses the loader that loaded
			// Class, not currentClass's own loader.
			validateFromClassName(currentClass,className,onThread);
			return true;
		}
		catch ( UtilitiesException ex )
		{
			return false;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	// Compare 2 class type lists for similarlity.
	//
	// ClassB1.class.isAssignableFrom(ClassB2.class)
	// True only if ClassB2 can be assigned to ClassB1
	// False otherwise
	//////////////////////////////////////////////////////////////////////////////////////
	
	/*
	 * Used in determining whether a class's method is usable based on
	 * the types of parameters to a method and the parameters that a 
	 * method is being called.
	 * 
	 * The class type arrays must have the same number of elements,
	 * and each matcherClassArray element type must be assignable from
	 * the corresponding sourceClassArray element for this method to
	 * return true.
	 */
	public static boolean compare(Class[] matcherClassArray, Class[] sourceClassArray, boolean genericsOk)
	{
		return compareAllowNulls(matcherClassArray,sourceClassArray,genericsOk,false,false);
	}
	
	// If genericsOk is true, Object parameters and a single array parameter matching several elements are accepted.
	// If allowNulls is true, if the calling parameters is null, it is not compared.
	public static boolean compareAllowNulls(Class<?>[] matcherClassArray, Class<?>[] sourceClassArray, boolean genericsOk, boolean allowNulls, boolean withNumericsCast)
	{
		// Cast methodParameterTypes if needed
		if ( genericsOk && matcherClassArray.length == 1 && matcherClassArray[0]!=null && matcherClassArray[0].isArray()
		    && sourceClassArray.length > 0 && sourceClassArray[0]!=null && !sourceClassArray[0].isArray() ) {
			Class<?> elementType = matcherClassArray[0].getComponentType();
			// Replaces only the local reference, so the caller's array is left unchanged.
			matcherClassArray = new Class[sourceClassArray.length];
			Arrays.fill(matcherClassArray, elementType);
		}
		
		if (matcherClassArray.length != sourceClassArray.length) {
			return false;
		}
		else {
			for ( int j = 0; j < matcherClassArray.length; j++ ) {
				
				if ( matcherClassArray[j].equals(java.lang.Object.class) && !genericsOk ) {
					return false;
				}
				else
				{
					// We can allow the compare to continue with methodParameters if
					// we are allowing nulls and the method's calling parms has a null in it:
					// We cannot do class lookups if methodParameters is not initialized.
					if ( allowNulls && sourceClassArray[j]==null ) {
						continue;
					}
					boolean result=true;
					Class<?> sourceClass = sourceClassArray[j];
					Class<?> matcherClass = matcherClassArray[j];
					if ( !matcherClass.isAssignableFrom(sourceClass) &&
							!matcherClass.isAssignableFrom( Primitives.wrap(sourceClass)) &&
							!matcherClass.isAssignableFrom(Primitives.unwrap(sourceClass))) {
						result = false;
					}
					if (!result) {
						// Find Custom long compatible numerics: Integer, Short, Long, Float, Doubles, etc.
						if (withNumericsCast) {
							// Wrapping first lets primitive parameters such as double count as
							// Number.
							if (Number.class.isAssignableFrom(Primitives.wrap(matcherClass))) {
								if (Number.class.isAssignableFrom(Primitives.wrap(sourceClass))) {
									result = true;
								}
							}
						}
						if (!result) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Searches declared methods up the superclass chain for a name and argument count match. Null
	 * arguments and identical types count as exact matches. Assignable types, two numeric types
	 * such as int and Double, and Object arguments count as loose matches. The first exact match
	 * is returned. Otherwise the first loose match found is returned, with subclasses scanned
	 * before superclasses, or null when nothing matches.
	 */
	public static Method getDeclaredOrInheritedMethodCastNumerics(Class<?> clazz, String methodName, Class<?>[] argumentClasses)
	{
		List<Method> methods = null;

		
		while ( clazz != null )
		{
			for ( Method method: clazz.getDeclaredMethods() )
			{
				if ( method.getParameterCount() == argumentClasses.length )
					if ( method.getName().equals(methodName) )
					{
						// A zero-argument method with the matching name is an exact match.
						if ( method.getParameterCount() == 0 && argumentClasses.length == 0 )
							return method;

						boolean matches=true;
						boolean exactMatch=true;
						
						for ( int i=0; i<argumentClasses.length; i++)
						{
							
							Class<?> argumentClass=argumentClasses[i];
							Class<?> methodClass=method.getParameterTypes()[i];
							
							if ( argumentClass == null || argumentClass == methodClass )
							{}
							else
							if ( methodClass.isAssignableFrom(argumentClass) )
							{
								exactMatch=false;
								continue;
							}
							else
							{
								// Compare methodClass to argumentClass as a wrapper
								Class<?> argumentClassWrapper=TypeFactory.wrapPrimitive(argumentClass);
								Class<?> methodClassWrapper=TypeFactory.wrapPrimitive(methodClass);
								
								// If both wrappers are the same
								if ( argumentClassWrapper == methodClassWrapper )
								{}
								// Otherwise check for numerics
								else
								if ( Number.class.isAssignableFrom(argumentClassWrapper) && Number.class.isAssignableFrom(methodClassWrapper) )
								{
									// TODO:  How close the 2 numeric classes are for better compare
									// and prioritizing method selection.
									exactMatch=false;
									continue;
								}
								// If argumentClass is Object, we want to prioritize method selections for any other object auther over Object
								else
								if ( argumentClass == Object.class )
								{
									exactMatch=false;
									continue;
								}
								// no match met so far
								matches=false;
								exactMatch=false;
								break;
							}
						}

						// An exact match trumps all other "possible" matches
						if ( exactMatch )
							return method;
						else
						if ( matches )
						{
							if ( methods == null )
								methods = new ArrayList<Method>();
							methods.add(method);
						}
					}
			}
			clazz = clazz.getSuperclass();
		}

		// No methods could be found!
		if ( methods == null || methods.size() == 0 )
			return null;
		// We found exactly one method to use
		// TODO:  Scan by level to find a sublevel close to the same of argumentClass
		else
		if ( methods.size() == 1 )
			return methods.get(0);
		// We are left with potentially more than one method which has the same 
		// methods name that matches up with the same number of parameters that
		// matches up numerically with argumentClass parameter counts.
		// TODO:  Only 1st method so far is used for this method selection
		else
			return methods.get(0);
	}
	
	
	
	
	/**
	 * Walks the class chain from the given class upward and picks the method whose parameters fit
	 * the arguments. A method whose parameters all equal the arguments, after wrap or unwrap, is
	 * returned at once. Otherwise the assignable candidate with the smaller class distance wins.
	 * Two candidates are compared parameter by parameter, and the first parameter where the new
	 * candidate is closer decides.
	 */
	public static Method findBestDeclaredOrInheritedMethod(Class<?> clazz, String methodName, Class<?>[] argumentClasses, boolean allowNulls)
	{
		Method bestMethod = null;
		Class<?> methodClass=null;
		Class<?>[] methodClasses=null;
		
		while (clazz != null) {
			for ( Method method: clazz.getDeclaredMethods() ) {
				if (method.getName().equals(methodName)) {
					// Check for generic array substitution
					// Cast methodParameterTypes if needed

					methodClasses = method.getParameterTypes();
					// A single array parameter facing non-array arguments is expanded to one
					// element type per argument. For example, m(String[]) against (String, String)
					// is compared as (String, String).
					if ( methodClasses.length == 1 && methodClasses[0]!=null && methodClasses[0].isArray()
					     && argumentClasses.length > 0 && argumentClasses[0]!=null && !argumentClasses[0].isArray() ) {
						Class<?> elementType = methodClasses[0].getComponentType();
						methodClasses = new Class[argumentClasses.length];
						Arrays.fill(methodClasses, elementType);
					}


					if ( methodClasses.length == argumentClasses.length ) {
						boolean allParamsAssigneable = true;
					    boolean allParamsTheSame = true;
					    for (int i = 0; i < methodClasses.length; i++) {
					    	// We can allow the compare to continue with argumentClasses if
							// we are allowing nulls and the method's calling parms has a null in it.
					    	if ( allowNulls && argumentClasses[i]==null) {
					    		allParamsTheSame = false;
							}
					    	else
						    {
							    methodClass = methodClasses[i];
							    Class<?> argumentClass = argumentClasses[i];
							    if (!methodClass.equals(argumentClass) && !methodClass.equals(Primitives.wrap(argumentClass)) &&
								    !methodClass.equals(Primitives.unwrap(argumentClass))) {
								    allParamsTheSame = false;
							    }
							    if (!methodClass.isAssignableFrom(argumentClass) &&
								    !methodClass.isAssignableFrom(Primitives.wrap(argumentClass)) &&
								    !methodClass.isAssignableFrom(Primitives.unwrap(argumentClass))) {
								    allParamsAssigneable = false;
							    }
						    }
					    }
					    if (allParamsTheSame) {
						    return method;
					    }
					    if (allParamsAssigneable) {
						    if (bestMethod != null) {
							    for (int i = 0; i < methodClasses.length; i++) {
								    if (argumentClasses[i] != null) {
									    int currentDistance = getClassesDistance(argumentClasses[i], methodClasses[i]);
									    int bestDistance = getClassesDistance(argumentClasses[i],
											    bestMethod.getParameterTypes()[i]);
									    if (currentDistance < bestDistance) {
										    bestMethod = method;
										    break;
									    }
								    }
							    }
						    } else {
							    bestMethod = method;
						    }
					    }
				    }
				}
			}
			clazz = clazz.getSuperclass();
		}
		return bestMethod;
	}

	
	
	/**
	 * Includes overloads from every level of the hierarchy, so overridden methods appear once per
	 * declaring class.
	 */
	public static List<Method> findAllMethods(Class<?> clazz, String methodName, int numOfParams) {
		List<Method> result = new ArrayList<>();

		while (clazz != null) {
			for (Method method : clazz.getDeclaredMethods()) {
				if (method.getName().equals(methodName)) {
					Class<?>[] methodParameters = method.getParameterTypes();

					if (methodParameters.length == numOfParams) {
						result.add(method);
					}
				}
			}
			clazz = clazz.getSuperclass();
		}

		return result;
	}
	
	/**
	 * Counts superclass steps from upper to parent, for example 2 for Integer to Object (Integer,
	 * Number, Object). Returns Integer.MAX_VALUE when parent is not assignable from upper.
	 * Interfaces are never on the superclass chain, so an interface parent reached only through
	 * interfaces walks to null and returns the count of steps taken.
	 */
	private static int getClassesDistance(Class<?> upper, Class<?> parent) {
		int distance=0;
		
		// reality-check for calling parameter classes
		if ( !parent.isAssignableFrom(upper) )
			return Integer.MAX_VALUE;
		
		while ( upper != null && !upper.equals(parent) )
		{
			distance++;
			if ( upper == upper.getSuperclass() ) {
				distance=Integer.MAX_VALUE;
				break;
			}
			upper = upper.getSuperclass();
		}
		return distance;
	}

	
	
	
	/**
	 * Invokes the specified method on the class passed to this method object,
	 * returning the value of the invoked method (if one exists).
	 *
	 * @param methodClass
	 * @param method
	 * @return
	 * @throws UtilitiesException
	 */
	public static Object invokeMethod(Object methodClass, Method method) throws UtilitiesException, InvocationTargetException
	{
		Object obj = null;

		try
		{
			// A failure inside the invoked method passes up as InvocationTargetException. Argument
			// and access errors are wrapped instead.
			obj = method.invoke(methodClass);
		
		} catch (IllegalArgumentException ex)
		{
			throw new UtilitiesException(ex.getMessage());
		} catch (IllegalAccessException ex)
		{
			throw new UtilitiesException(ex.getMessage());
		}
		return obj;
	}

	/**
	 * Invokes the specified method on the class passed to this method object,
	 * returning the value of the invoked method (if one exists).
	 *
	 * @param methodClass
	 * @param method
	 * @param parameters
	 * @return
	 * @throws UtilitiesException
	 */
	public static Object invokeMethod(Object methodClass, Method method, Object[] parameters) throws UtilitiesException, InvocationTargetException
	{
		Object obj = null;

		try
		{
			// parameters must already match the declared types. castMethodArguments can prepare
			// them.
			obj = method.invoke(methodClass,parameters);

		} catch (IllegalArgumentException ex)
		{
			throw new UtilitiesException(ex.getMessage());
		} catch (IllegalAccessException ex)
		{
			throw new UtilitiesException(ex.getMessage());
		}
		return obj;
	}

	/**
	 * Given a class object search the class hierarchy (from bottom to top)
	 * for all of the interfaces described by that class.
	 *
	 * @param clazz The class whose interfaces are desired.
	 *
	 * @return An array of interface classes.
	 */
	public static Class[] getAllClassInterfaces(Class clazz)
	{
		Set<Class> intSet=getClassInterfacesAsSet(clazz);

		Class[] intArray = new Class[intSet.size()];
		intSet.toArray(intArray);
		return intArray;
	}


	/**
	 * Given a class object search the class hierarchy (from bottom to top)
	 * for all of the interfaces described by that class.
	 * If the class is itself an interface, a set containing only that class is returned.
	 *
	 * @param clazz The class whose interfaces are desired.
	 *
	 * @return A set of interface classes.
	 */
	public static Set<Class> getClassInterfacesAsSet(Class clazz) {
		// An interface returns only itself, not the interfaces it extends.
		if (clazz.isInterface()) {
			return(Collections.singleton(clazz));
		}
		else {
			Set<Class> intSet = new HashSet<Class>();
			// Collects only the interfaces each class names directly, not the interfaces those
			// extend. The set has no defined order.
			for (; clazz != null; clazz = clazz.getSuperclass()) {
				Collections.addAll(intSet, clazz.getInterfaces());
			}
			return intSet;
		}
	}


	/**
	 * Take the specified classes package and convert the package to a relative
	 * resource path.
	 *
	 * @param clazz  The class whose resource path is desired.
	 *
	 * @return The string representing the classes resource path.
	 */
	public static String getClassPackageAsResourcePath(Class clazz)
	{
		// Better safe than sorry with edge cases.
		if (clazz != null && clazz.getPackage() != null) {
			// For example, package a.b.c becomes "a/b/c". A null class or a class without a
			// package yields "".
			return(clazz.getPackage().getName().replace('.', '/'));
			
		}
		else {
			return("");
		}
	}
	
	///////////////////////////////////////////////////
	// Object Compare Assertions
	// 
	///////////////////////////////////////////////////
	
	/**
	 * Asserts that a given object is an instance of a provided class type.
	 *
	 * @param clazz The class which the object must be instance of.
	 * @param obj The object which is expected to be an instance of the
	 * provide class type.
	 *
	 * @throws UtilitiesException
	 */
	public static void isInstanceOf( Class clazz, Object obj ) throws UtilitiesException {
		if (clazz == null) {
			throw new UtilitiesException("The isInstanceOf() " +
					                             "source class cannot be null.");
		}
		if (!clazz.isInstance(obj)) {
			throw new UtilitiesException("Object of class '" +
					                             (obj!=null ? obj.getClass().getName() : "[null]") +
					                             "' must be an instance of '" + clazz.getName() + "'");
		}
	}


	public static void isAssignable(Class superType, Class subType) throws UtilitiesException {
		if (superType == null) {
			throw new UtilitiesException("The isAssignable() " +
					                             "superType cannot be null.");
		}
		if (subType == null) {
			throw new UtilitiesException("The isAssignable() " +
					                             "subType cannot be null.");
		}
		if (!superType.isAssignableFrom(subType)) {
			throw new UtilitiesException("Type [" + subType.getName() + "] is not " +
					                             "assignable to type [" + superType.getName() + "]");
		}
	}
	
	public static Object[] getClassPath() {
		// With no tokens, a single empty entry is returned instead of an empty array.
		Object[] classPathList = { "" };

		// Retrieve the classpath using the Java System.props.
		String classPath = System.getProperty("java.class.path");
		// Splits only on ';', so the result matches java.class.path only where ';' is the path
		// separator.
		StringTokenizer sTokenizer = new StringTokenizer(classPath, ";");

		int tokenCount = sTokenizer.countTokens();
		if (tokenCount > 0) {
			classPathList = new Object[tokenCount];
		}

		for (int i = 0; i < tokenCount; i++) {
			classPathList[i] = sTokenizer.nextToken();
		}

		// Sorted, so the result does not preserve class path search order.
		Arrays.sort(classPathList);

		return(classPathList);
	}

	/**
	 * Return the default ClassLoader to use: typically the thread context
	 * ClassLoader. If that is null, the ClassLoader that loaded the ClassUtils
	 * class will be used.
	 *
	 * @return
	 */
	public static ClassLoader getDefaultClassLoader() {
		// Context loader first, then this class's loader when the thread has none.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();

		if (cl == null) {
			cl = ClassUtils.class.getClassLoader();
		}

		return(cl);
	}

	/**
	 * Return the classes loaded by the given class loader, read reflectively
	 * from the ClassLoader "classes" field.
	 */
	public static List<Class> getLoadedClassList(ClassLoader CL)
			throws NoSuchFieldException, IllegalAccessException {
		// Climbs to java.lang.ClassLoader itself, because the private "classes" field is declared
		// there. A loader that is not a subclass would loop past Object into null.
		Class CL_class = CL.getClass();

		while (CL_class != java.lang.ClassLoader.class) {
			CL_class = CL_class.getSuperclass();
		}

		Field ClassLoader_classes_field = CL_class.getDeclaredField("classes");
		ClassLoader_classes_field.setAccessible(true);

		// Copies the field value into a new list, so later loads do not change the returned list.
		return (new ArrayList<Class>((Vector<Class>)ClassLoader_classes_field.get(CL)));
	}

	public static List<Class> getLoadedClassList()
			throws NoSuchFieldException, IllegalAccessException {
		return getLoadedClassList(getDefaultClassLoader());
	}

	/**
	 * Print the classes loaded by the default class loader and its parents.
	 * The bootstrap loader itself is not visited.
	 */
	public static void printLoadedClassnames()
			throws IllegalAccessException, NoSuchFieldException {
		ClassLoader myCL = getDefaultClassLoader();

		// getParent returns null for the bootstrap loader, which ends the walk.
		while (myCL != null) {
			System.out.println("Default {Non Null} ClassLoader: " + myCL
					                   + "\n");

			for (Class clazz : getLoadedClassList(myCL)) {
				System.out.println("\t" + clazz.getName());
			}
			myCL = myCL.getParent();
		}
	}

	/**
	 * Return the names of the classes loaded by the default class loader and its parents.
	 * The bootstrap loader itself is not visited.
	 */
	public static Vector<String> getLoadedClassNames()
			throws IllegalAccessException, NoSuchFieldException {
		Vector<String> classes = new Vector<String>();
		ClassLoader myCL = getDefaultClassLoader();

		for (; myCL != null; myCL = myCL.getParent()) {
			for (Class clazz : getLoadedClassList(myCL)) {
				classes.add(clazz.getName());
			}
		}
		return classes;
	}

	/**
	 * Print the classes loaded by the class loader of the given class and its parents.
	 * The bootstrap loader itself is not visited.
	 */
	public static void printLoadedClassNames(Class clazz)
			throws IllegalAccessException, NoSuchFieldException {
		ClassLoader myCL = clazz.getClassLoader();

		while (myCL != null) {
			System.out.println("ClassLoader: " + myCL + "\n");

			for (Class loadedClazz : getLoadedClassList(myCL)) {
				System.out.println("\t" + loadedClazz.getName());
			}
			myCL = myCL.getParent();
		}
	}

	/**
	 * Return an iterator of the Strings of loaded class names.
	 */
	public static Iterator<String> getLoadedClassNames(Class clazz)
			throws IllegalAccessException, NoSuchFieldException {
		Vector<String> classes = new Vector<String>();
		ClassLoader myCL = clazz.getClassLoader();

		while (myCL != null) {
			for (Class loadedClazz : getLoadedClassList(myCL)) {
				classes.add(loadedClazz.getName());
			}
			myCL = myCL.getParent();
		}
		return classes.iterator();
	}
	

	/**
	 * A name starting with '[' is an array descriptor, which ClassLoader.loadClass does not
	 * accept. Object arrays ending in ';' go through Class.forName with the given loader and
	 * without initialization. Primitive arrays, empty names, or a null loader fall back to
	 * Class.forName(name), which resolves against this class's own loader.
	 */
	public static Class loadClass(String name, ClassLoader classLoader) throws ClassNotFoundException {
		// If the passed in classLoader is null the we need to flow the name to Class.forName(String)
		// to search in the ClassLoader of the Caller Class.
		if ( classLoader != null && name.length() > 0 ) {
			int firstCharacter=name.charAt(0);
			// If not a nested array depth, then use the classloader and attempt to
			// load the class by name.  Otherwise use Class.forName(name)
			// to capture the potential range of cases where you could get
			// multiple levels of arrays.
			if ( firstCharacter != '[' ) {
				return classLoader.loadClass(name);
			}
			// If the first char is a '[' then this is an array.
			// If the last character is a ';' then that implies the array is
			// a non-primitive array.
			// Just use the Class.forName(...) for this particular case.
			else
			if ( name.charAt(name.length()-1) == ';' ) {
				return Class.forName(name,false,classLoader);
			}
		}
		
		// If we've reached this block or case, use Class.forName(name)
		// to capture the potential range of cases where you could get
		// multiple levels of arrays, or a passed in classLoader is null
		return Class.forName(name);
	}

	/**
	 * Generates a list of all fields (instance and static) in the class hierarchy, private
	 * and public. List is not sorted in any rtegard.
	 */
	public static List<Field> getAllFields(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		getAllFields(clazz, fields);
		return fields;
	}

	/**
	 * Generates a list of all fields (instance and static) in the class hierarchy, private
	 * and public. List is not sorted in any rtegard. Method allows temp object reuse to limit
	 * garbage collection.
	 */
	public static void getAllFields(Class<?> clazz, List<Field> fields) {
		// The recursion ends past Object, after collecting every superclass's fields.
		if (clazz == null) {
			return;
		}

		for (Field field : clazz.getDeclaredFields()) {
			fields.add(field);
		}

		getAllFields(clazz.getSuperclass(), fields);
	}

	/**
	 * Generates a list of all methods (instance and static) in the class hierarchy, private
	 * and public. List is not sorted in any regard.
	 */
	public static List<Method> getAllMethods(Class<?> clazz) {
		List<Method> methods = new ArrayList<Method>();
		getAllMethods(clazz, methods);
		return methods;
	}

	/**
	 * Generates a list of all methods (instance and static) in the class hierarchy, private
	 * and public. List is not sorted in any regard. Method allows temp object reuse to limit
	 * garbage collection.
	 */
	public static void getAllMethods(Class<?> clazz, List<Method> methods) {
		// The recursion ends past Object, so overridden methods appear at each level.
		if (clazz == null) {
			return;
		}

		for (Method method : clazz.getDeclaredMethods()) {
			methods.add(method);
		}

		getAllMethods(clazz.getSuperclass(), methods);
	}
	
	/**
	 * Adapts reflective call arguments to a method's declared parameter types. A var-args method
	 * called with one argument fewer than its parameter count gets a null appended so the var-args
	 * slot exists. Trailing arguments are then packed into an array of the component type.
	 * Finally, Number arguments are converted to the exact wrapper a parameter expects. For
	 * example, an Integer 5 passed to a long parameter becomes Long 5. Null arguments are never
	 * converted.
	 */
	public static Object[] castMethodArguments(Method method, Object[] arguments)
	{
		if ( method.isVarArgs() && method.getParameterCount() == arguments.length + 1 ) {
			arguments = Arrays.copyOf(arguments, arguments.length + 1);
			arguments[arguments.length - 1] = null;
		}
		if ( method.isVarArgs() && method.getParameterCount() <= arguments.length ) {

			// For var-args list, convert leading items to array of varargs branch type
			Class<?>[] types=method.getParameterTypes();
			Class<?> varargType = types[types.length -1];
			Class<?> varargComponentType = varargType.getComponentType();
			boolean assignable = true;
			for ( int i = types.length - 1; i < arguments.length; i++) {
				Object argument=arguments[i];
				if ( argument == null ) {

				}
				else {
					Class<?> argumentClass = argument.getClass();
					if (!TypeFactory.wrapPrimitive(varargComponentType).isAssignableFrom(TypeFactory.wrapPrimitive(argumentClass))) {
						assignable = false;
						break;
					}
				}
			}

			// Update arguments list to arg[types.length] the actual vararg branch type and pack extra items into array
			if ( assignable ) {
				try {
					// Size is the count of trailing arguments from the var-args position onward.
					// For example, with 2 declared parameters and 4 arguments, the array holds 4 -
					// 2 + 1 = 3 items.
					Object varargArgument = Array.newInstance(varargComponentType, arguments.length - types.length + 1);
					for (int i = types.length - 1; i < arguments.length; i++) {
						Array.set(varargArgument, i - types.length + 1, arguments[i]);
					}
					// Truncates to the declared parameter count, so the packed array replaces the
					// spread-out trailing items.
					arguments = Arrays.copyOf(arguments, types.length);
					arguments[types.length - 1] = varargArgument;
				}
				catch ( Exception e) {}
			}
		}

		Class<?>[] types=method.getParameterTypes();
		
		// Per-parameter conversion runs only when the counts line up, after any var-args packing.
		// Otherwise the arguments are returned as they are.
		if ( arguments != null && types.length == arguments.length ) {
			for ( int i=0; i<arguments.length; i++ ) {
				
				Class<?> type=types[i];
				Object argument=arguments[i];
				
				if ( argument == null ) {

				}
				else
				if ( !TypeFactory.wrapPrimitive(type).isAssignableFrom(TypeFactory.wrapPrimitive(argument.getClass())) ) {
					// For arrays of same dimension but different array parameter type, replace component type with the 
					// correct one.
					if ( type.isArray() && argument.getClass().isArray() ) {
						// Copies element by element into an array of the declared component type.
						// If any element does not fit, the exception is swallowed and the original
						// array is kept.
						Object newArgument = Array.newInstance(type.getComponentType(), Array.getLength(argument));
						try {
							for (int j = 0; j < Array.getLength(argument); j++) {
								Array.set(newArgument, j, Array.get(argument, j));
							}
							arguments[i] = newArgument;
						}
						catch ( Exception e ) {}
					}

					// Wrapping lets a primitive parameter such as int be matched against the
					// Integer.class branches below.
					type=TypeFactory.wrapPrimitive(type);
					
					if ( Number.class.isAssignableFrom(type) && argument instanceof Number ) {
						if ( type == Integer.class )
							argument=((Number)argument).intValue();
						else
						if ( type == Short.class )
							argument=((Number)argument).shortValue();
						else
						if ( type == Long.class )
							argument=((Number)argument).longValue();
						else
						if ( type == Float.class )
							argument=((Number)argument).floatValue();
						else
						if ( type == Double.class )
							argument=((Number)argument).doubleValue();
						else
						if ( type == Byte.class )
							argument=((Number)argument).byteValue();
						else
						if ( type == BigDecimal.class )
							argument=BigDecimal.valueOf(((Number)argument).doubleValue());
						else
						if ( type == BigInteger.class )
							argument=BigInteger.valueOf(((Number)argument).longValue());
						arguments[i]=argument;
					}
				}
			}
			return arguments;
		}
		else {
			return arguments;
		}
	}
	
	/**
	 * Looks first on the method itself, then on same-signature methods up the hierarchy.
	 */
	public static <T extends Annotation> T getAnnotationOnMethod(Method method, Class<T> annotationClass) {
		/**
		 * Below strategy is to find inherited annotation on a method
		 * Starting samples:
		 * public class B <T extends Dog> implements Animal<T> {
		 *     @Override
		 *     @Magical
		 *     public void run(T t) {}
		 * }
		 * public class A extends B<Husky> {
		 *     @Override
		 *     public void run(Husky t) {}
		 * }
		 *
		 * In this case, if A overrides the method without annotations,
		 * the @Magical annotation on the overridden method should still be found, which needs a traversal
		 *
		 * Strategy is to find @Magical annotation by looking at
		 * 1.A#run(Husky)
		 * 2.B#run(T t), overriding method for A#run(Husky t)
		 * 3.B#run(Dog t), super class (@Magical not present)
		 * 4.Animal#run(T t), generic interface (@Magical not present)
		 */
		T annotation = method.getDeclaredAnnotation(annotationClass);
		// look for additional annotations given class hierarchy-based inheritance
		if (annotation == null) {
			annotation = doGetAnnotationOnMethod(
					method.getDeclaringClass(),
					method.getName(),
					method.getParameterTypes(),
					annotationClass);
		}
		return annotation;
	}

	/**
	 * Given a class and method name, this method will scan its inheritance search for
	 * annotations that belong to that method, including the supplied method parameters, and returning
	 * a found class-level inherited annotation
	 *
	 * Algorithm: DFS preorder traversal
	 */
	public static <T extends Annotation> T doGetAnnotationOnMethod(
			Class<?> clazz,
			String methodName,
			final Class<?>[] parameterTypes,
			Class<T> annotationClass) {
		// Looks for the method with these exact parameter types declared on clazz. Superclasses,
		// excluding Object, are searched before the interfaces of the current level. The first
		// annotation found ends the search.
		Method overridingMethod = null;
		T annotation = null;
		try {
			overridingMethod = clazz.getDeclaredMethod(methodName, parameterTypes);
			annotation = overridingMethod.getDeclaredAnnotation(annotationClass);
		}
		catch (NoSuchMethodException exception) {
			// ignore
		}
		// only go deeper in hierarchy if annotation is not found at this level
		if (annotation == null) {
			Class<?> superclass = clazz.getSuperclass();
			// Object is skipped, since the walk stops below the root class.
			if (superclass != null && superclass != Object.class) {
				annotation = doGetAnnotationOnMethod(superclass, methodName, parameterTypes, annotationClass);
			}
		}
		// recursively search for overridden methods in the interfaces (in case there are none in superclass), using superclass as priority
		if (annotation == null) {
			for(Class<?> i : clazz.getInterfaces()) {
				annotation = doGetAnnotationOnMethod(i, methodName, parameterTypes, annotationClass);
				if (annotation != null) {
					break;
				}
			}
		}
		return annotation;
	}

	/**
	 * Uses getMethod, which already covers public inherited members. The superclass and interface
	 * recursion mainly reaches public static interface methods, which getMethod on a class does
	 * not return. The name does not restrict the result to static methods.
	 */
	public static Method getStaticMethod(
			Class<?> clazz,
			String methodName,
			Class<?>[] parameters) {
		try {
			Method staticMethod = clazz.getMethod(methodName, parameters);
			return staticMethod;
		} catch (NoSuchMethodException exception) {
			// ignore
		}

		// Superclass first, then interfaces in declaration order. The first hit wins.
		if (clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class) {
			Method method = getStaticMethod(clazz.getSuperclass(), methodName, parameters);
			if (method != null) {
				return method;
			}
		}
		for (Class<?> i : clazz.getInterfaces()) {
			Method method = getStaticMethod(i, methodName, parameters);
			if (method != null) {
				return method;
			}
		}
		return null;
	}
}
