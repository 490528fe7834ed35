/*
 * Rebuilds an object as an instance of a target class, given directly or loaded by the same name
 * through a class loader. The Class overload creates the new instance and copies the old object's
 * serializable field values into same-named fields via ReflectionProvider.
 */
package com.alvitra.omf;

import com.alvitra.Trace;
import com.alvitra.lib.reflection.ReflectionProvider;
import com.alvitra.lib.utils.ClassUtils;

import java.lang.reflect.Field;

/**
 * Performs deep conversion of an object to the latest version in case it 
 * is an object from a previous version of the application.
 * 
 */
public class ObjectConverter {


	/**
	 * Convert the object to the specified newClass.
	 */
	public static Object convert( final Object obj, ClassLoader loader )
			throws ObjectMediationException {
		// A null object yields null without touching the loader.
		if ( obj != null )
		    return convert( obj, loadClass( obj.getClass().getName(), loader ) );
		else
		    return obj;
	}

	/**
	 * 
	 * @param className
	 * @param loader
	 * @return
	 * @throws ObjectMediationException
	 */
	private static Class loadClass( String className, ClassLoader loader )
	    throws ObjectMediationException {
        try {
        	Class cls = ClassUtils.loadClass( className, loader );
        	return cls;
        } catch( ClassNotFoundException e ) {
            String msg = "Class '" + className + "' not found.";
            throw new ObjectMediationException( ErrorCodes.OMF_SEMANTIC_CLASS_NOT_FOUND, msg );
        }
	}

	/**
	 * Convert the object to the specified newClass.
	 */
	public static Object convert( final Object obj, final Class newClass ) 
		throws ObjectMediationException {
		// A null object, or one already an instance of newClass, is returned as is; for example, a
		// class loaded through the same loader matches, so no copy is made.
		if ( obj != null && !newClass.isInstance( obj ) ) {
			final Class oldClass = obj.getClass();
			try {
			    final Object result = ReflectionProvider.getInstance().newInstance( newClass );
			    ReflectionProvider.getInstance().visitSerializableFields( obj, new ReflectionProvider.FieldVisitor() {
					public void visit(String name, Class type, Object value, Class definedIn) {
                        try {
                        	Field field = getField( newClass, name );
                            // Fields missing from newClass are skipped, and target fields with no
                            // source keep whatever newInstance gave them.
                            if ( field != null ) {
                                field.setAccessible( true );
                                field.set( result, value );
                            }
                        }
                        catch ( Exception e ) {
                            // A single field failure, such as a type mismatch on set, is only
                            // logged, and the remaining fields still copy.
                            String msg = "Converting field '" + name + "' in class '" + newClass.getName() +
                                "' failed. Cause: " + e.toString();
                            Trace.logError( ObjectConverter.class, msg );
                        }
					}
			    } );
			    return result;
			}
			catch ( Exception e ) {
			    String msg = "Converting object to latest version failed.";
			    throw new ObjectMediationException( ErrorCodes.OMF_OBJECT_CONVERSION_FAILED, msg, e );
			}
		}
		else {
			return obj;
		}
	}

	/**
	 * 
	 * @param cls
	 * @param fieldName
	 * @return
	 */
	private static Field getField( Class cls, String fieldName ) {
		// Lookup exceptions become null, which the visitor treats as an absent field.
		Field field = null;
		try {
			field = ReflectionProvider.getInstance().getField( cls, fieldName );
		} catch ( Exception ex ) {
			field = null;
		}
		return field;
	}
}
