package com.alvitra.repository.types;

import com.alvitra.Trace;
import com.alvitra.omf.java.SerialSupport;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.StructuredDataObject;
import com.alvitra.sdo.mf.admin.SemanticTypeFactoryException;
import com.alvitra.sef.utils.SemanticTypeInfo;
import com.alvitra.sef.utils.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Fabric Semantic Definition Factory
 *
 * Base class providing utility methods for sub-classes.
 */
public abstract class AbstractSemanticFactory extends CloneableDataObject {

    //====================================================================
    // Protected Utility Methods
    //====================================================================

    /** Create Semantic Type (Shortcut method)
     * Method allowing Type creation having simple class name as its name
     * @param typeDefinitionClass Type Definition Class
     * @param isSystem System Type Flag
     * @return Semantic Type Definition
     */
    protected static SemanticType createSemanticType(Class typeDefinitionClass, boolean isSystem) {
        // The simple class name becomes the type name, so two classes with the same simple name in
        // different packages yield the same type name.
        return createSemanticType(typeDefinitionClass.getSimpleName(), typeDefinitionClass, isSystem);
    }

    /** Create Semantic Type
     * Creates new semantic type based on given class name.
     *
     * @param typeName Type Name
     * @param className Class Name
     * @return New Semantic Type
     */
    protected static SemanticType createSemanticType(String typeName, String className, boolean isSystem) {
        return new SemanticType(typeName, className, isSystem);
    }

    /** Create Semantic Type
     * Creates new semantic type based on given class.
     *
     * @param typeName Type Name
     * @param typeDefinitionClass Type Definition Class
     * @return New Semantic Type
     */
    protected static SemanticType createSemanticType(String typeName, Class typeDefinitionClass, boolean isSystem) {
        // The type records the fully qualified class name, while the type name can be anything the
        // caller chooses.
        SemanticType result = createSemanticType(typeName, typeDefinitionClass.getName(), isSystem);
        // Only classes implementing StructuredDataObject get that ancestor; all others keep the
        // default ancestor "object".
        if(StructuredDataObject.class.isAssignableFrom(typeDefinitionClass)) {
            result.setAncestorType("StructuredDataObject");
        }

        result.setInterface(typeDefinitionClass.isInterface());

        return result;
    }

    /**
     * Create Semantic Type
     * Creates new semantic type based on class of given object.
     *
     * @param typeName Type Name
     * @param sdo Structured Data Object
     * @return New Semantic Type
     */
    protected static SemanticType createSemanticType(String typeName, StructuredDataObject sdo, boolean isSystem) {
        // Uses the runtime class of the instance, so a subclass instance produces a type for the
        // subclass, not the declared type.
        return createSemanticType(typeName, sdo.getClass(), isSystem);
    }

    /** Set Verified Property  (Bypass package protection for sub-classes)
     * @param type Semantic Type
     */
    protected static void setVerified(SemanticType type) {
        type.setVerified();
    }

    /** Set Serial Version UID (Bypass package protection for sub-classes)
     * @param type Semantic Type
     * @param uid Serial Version UID
     */
    protected static void setSerialVersionUID(SemanticType type, long uid) {
        type.setSerialVersionUID(uid);
    }

    /** Set Valid (Bypass package protection for sub-classes)
     */
    protected static void setValid(SemanticType type, boolean valid) {
        type.setValid(valid);
    }

    /** Set Invalid (Bypass package protection for sub-classes)
     */
    protected static void invalidatePrototype(Prototype prototype, String error, String type) {
        prototype.setError(error, type);
    }

    /** Set Valid (Bypass package protection for sub-classes)
     */
    protected static void validatePrototype(Prototype prototype) {
        prototype.setError(null, null);
    }

    /** Get Serial ID (Bypass package protection for sub-classes)
     */
    protected static short getSerialId(SemanticType type) {
        return type.getSerialId();
    }

    /** Set Serial ID (Bypass package protection for sub-classes)
     */
    protected static void setSerialId(SemanticType type, short id) {
        type.setSerialId(id);
    }

    /** Get Serial Support (Bypass package protection for sub-classes)
     */
    protected static SerialSupport getSerialSupport(SemanticType type) {
        return type.getSerialSupport();
    }

    /** Set Serial Support (Bypass package protection for sub-classes)
     */
    protected static void setSerialSupport(SemanticType type, SerialSupport serialSupport) {
        type.setSerialSupport(serialSupport);
    }

    /** Set Class Name (Bypass package protection for sub-classes) */
    protected static void setClassName(SemanticType type, String className) {
        type.setClassName(className);
    }

    /** Get Semantic Type DC Info (Bypass package protection for sub-classes) */
    protected static SemanticTypeInfo getInfo(SemanticType type) {
        return type.getInfo();
    }

    /** Set Semantic Type DC Info (Bypass package protection for sub-classes)
     */
    protected static void setInfo(SemanticType type, SemanticTypeInfo info) {
        type.setInfo(info);
    }

    /** Validate Type Existence
     * Method throwing exception if type cannot be resolved.
     * @param type Type
     * @param typeDefinition Type Definition
     */
    protected static void checkTypeExistence(String type, SemanticType typeDefinition)
            throws SemanticTypeFactoryException {
        // Error 5014 is raised only for a null definition; any non-null definition passes.
        if(typeDefinition == null) throwFactoryException(5014,
                "Semantic type [" + type + "] does not exist.");
    }

    /** Throw Type Already Exists Exception
     * @param type Type
     */
    protected static void throwTypeAlreadyExists(String type) throws SemanticTypeFactoryException {
        // Error 5013 covers a duplicate type name; 5015 in the overload below covers a duplicate
        // bound to a specific class.
        throwFactoryException(5013, "Semantic type [" + type + "] already exists.");
    }

    /** Throw Type Already Exists Exception
     * @param type Type
     * @param typeClass Class
     */
    protected static void throwTypeAlreadyExists(String type, String typeClass)
            throws SemanticTypeFactoryException {
        throwFactoryException(5015, "Semantic type [" + type +
                "] already exists for class '" + typeClass + "'.");
    }

    /** Throw Exception /Utility Method/
     * @param objectClass Class of object to be created
     * @param errorCode Error code
     * @param errorMessage Error message
     */
    protected static <T extends Throwable> void throwException(Class<T> objectClass, int errorCode,
            String errorMessage) throws T {

      // The exception is built reflectively so exception classes with non-public (int, String)
      // constructors can be thrown. If construction fails, createProtectedObject returns null, and
      // throwing null raises a NullPointerException instead.
      throw (T) createProtectedObject(objectClass,
            new Class[] {int.class, String.class},
            errorCode, errorMessage);
    }

    /** Throw Exception /Utility Method/
     * @param objectClass Class of object to be created
     * @param errorCode Error code
     * @param causative Causative
     */
    protected static <T extends Throwable> void throwException(Class<T> objectClass, int errorCode,
            Throwable causative) throws T {

      // Requires an (int, Throwable) constructor on the target class; without one this throws
      // NullPointerException.
      throw (T) createProtectedObject(objectClass,
            new Class[] {int.class, Throwable.class},
            errorCode, causative);
    }

    /** Throw Exception /Utility Method/
     * @param objectClass Class of object to be created
     * @param errorCode Error code
     * @param errorMessage Error message
     * @param causative Causative
     */
    protected static <T extends Throwable> void throwException(Class<T> objectClass, int errorCode,
            String errorMessage, Throwable causative) throws T {

      // Requires an (int, String, Throwable) constructor on the target class.
      throw (T) createProtectedObject(objectClass,
            new Class[] {int.class, String.class, Throwable.class},
            errorCode, errorMessage, causative);
    }

    /** Utility Method Providing Possibility To Instantiate
     * Object Of Class Having Protected Constructor
     * @param objectClass Class of object to be created
     * @param parameterTypes Constructor parameter types
     * @param parameters Constructor parameters
     */
    protected static <T> T createProtectedObject(Class<T> objectClass,
            Class[] parameterTypes,
            Object ... parameters) {

        // Only constructors declared directly on objectClass are found, not inherited ones.
        try {
            Constructor<T> protectedConstructor =
                    objectClass.getDeclaredConstructor(parameterTypes);

            // Needed to call protected or private constructors; the call fails if module access
            // rules forbid it.
            protectedConstructor.setAccessible(true);

            return protectedConstructor.newInstance(parameters);
        } catch (Exception e) {
            Trace.logException(Utils.class, e, true);
            return null;
        }
    }

    /** Utility Method Providing Possibility To Invoke
     * Protected Methods
     * @param object Object to invoke method on
     * @param methodNane Method name
     * @param parameterTypes Method parameter types
     * @param parameters Method parameters
     */
    protected static Object invokeProtectedMethod(Object object,
            String methodNane,
            Class[] parameterTypes,
            Object ... parameters) {

        try {
            // getDeclaredMethod searches only the runtime class itself, so a method declared in a
            // superclass is not found and null is returned.
            Method protectedMethod =
                    object.getClass().getDeclaredMethod(methodNane, parameterTypes);

            protectedMethod.setAccessible(true);

            // The target's return value is passed through; a void method also yields null, just
            // like a failure.
            return protectedMethod.invoke(object, parameters);
        } catch (Exception e) {
            Trace.logException(Utils.class, e, true);
            return null;
        }
    }

    /** Throw Semantic DC Factory Exception
     *
     * @param errorCode Error code
     * @param errorMessage Error Message
     */
    protected static void throwFactoryException(int errorCode, String errorMessage)
            throws SemanticTypeFactoryException {

        throwException(SemanticTypeFactoryException.class, errorCode, errorMessage);
    }

    /** Throw Semantic DC Factory Exception
     *
     * @param errorCode Error code
     * @param causativeException Causative exception
     */
    protected static void throwFactoryException(int errorCode, Throwable causativeException)
            throws SemanticTypeFactoryException {

        throwException(SemanticTypeFactoryException.class, errorCode, causativeException);
    }

    /** Throw Semantic DC Factory Exception
     *
     * @param errorCode Error code
     * @param errorMessage Error Message
     * @param causativeException Causative exception
     */
    protected static void throwFactoryException(int errorCode, String errorMessage,
            Throwable causativeException)
            throws SemanticTypeFactoryException {

        throwException(SemanticTypeFactoryException.class, errorCode, errorMessage, causativeException);
    }
}
