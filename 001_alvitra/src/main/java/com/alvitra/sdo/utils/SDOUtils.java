package com.alvitra.sdo.utils;

import com.alvitra.Trace;
import com.alvitra.lib.analyzer.TypeAnalyzer;
import com.alvitra.lib.analyzer.TypeAnalyzerException;
import com.alvitra.lib.analyzer.TypeGraph;
import com.alvitra.lib.analyzer.TypeGraphVisitor;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerFactory;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.CloneableObject;
import com.alvitra.sdo.ErrorMessages;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.advisory.SystemAdvisories;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.DeltaEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.OpaqueDatagramFactory;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.event.SystemEvents;
import com.alvitra.sdo.excp.SystemExceptions;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.PrototypeFactory;
import com.alvitra.sdo.sdrpath.ReferencePathManager;
import com.alvitra.sef.dispatcher.AbstractFabricContextFactory;
import com.alvitra.sef.dispatcher.ReservedSubjects;
import com.alvitra.sef.mf.admin.FabricContext;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility-style class for SDO objects.
 */
public class SDOUtils extends AbstractFabricContextFactory {

    /** The Constant CLONING_BY_JSERIALIZER_ERROR. */
    private static final String CLONING_BY_JSERIALIZER_ERROR = "Cloning of object using JSerializer failed.";

    /**
     * Clones the object. Simple objects are directly returned as they are
     * immutable.
     * 
     * @param object
     *            the object
     * 
     * @return the object
     * 
     * @throws SDOException
     *             the SDO exception
     * 
     */
    public static Object clone(Object object) throws SDOException {
		// Objects that know how to clone themselves are asked first, so a CloneableObject that is
		// also an array or a Number still goes through its own clone.
		if (object instanceof CloneableObject) {
			return ((CloneableObject) object).clone();
		}
		else if (object instanceof byte[]) {
            // A byte array is copied shallowly, which is a full copy since its elements are
            // primitives; a mutation of the result never shows in the source.
            return ((byte[]) object).clone();
        }
		else if (object == null || object instanceof Boolean || object instanceof Number || object instanceof String || object instanceof Enum){
            // Null and values of these immutable kinds are shared rather than copied, because no
            // caller can change them through the returned reference.
            return object;
        }
		else if (object.getClass().isArray()) {
			Object[] src = (Object[])object;
			// The copy keeps the runtime component type, so a String[] source yields a String[]
			// result and not an Object[].
			Object[] result = (Object[])Array.newInstance(object.getClass().getComponentType(), src.length);
			for (int i = 0; i < src.length; i++) {
				// Each element is cloned recursively by the same rules, so nested arrays and
				// CloneableObject elements are deep-copied.
				result[i] = clone(src[i]);
			}
			return result;
		}

        // Anything else is deep-copied by a serialize and deserialize round trip, which requires
        // the object to be serializable by JSerializer.
        return cloneByJSerializer(object);
    }

    /**
     * Performs cloning of object using JSerializer.
     *
     * @param object the object
     * @return the object
     * @throws SDOException the SDO exception
     */
    public static Object cloneByJSerializer(Object object) throws SDOException {
        try {
            JSerializer serializer = JSerializerFactory.getInstance()
                    .getDefaultSerializer();
            byte[] objectBytes = serializer.serialize(object);
            return serializer.deserialize(objectBytes);
        } catch (Exception exception) {
            // Every failure of the round trip, checked or unchecked, is reported as one
            // SDOException with the cause attached.
            throw new SDOException(CLONING_BY_JSERIALIZER_ERROR, exception);
        }
    }

    /**
     * Compares the objects based on their equals method. If objects don't
     * override equals method they are compared using JSerializer.
     * 
     * @param obj1
     *            the obj1
     * @param obj2
     *            the obj2
     * 
     * @return true, if successful
     */
    public static boolean equals(Object obj1, Object obj2) {
        // Identity is checked first, so two nulls or the same reference compare as equal without
        // touching reflection or serialization.
        if (obj1 == obj2) {
            return true;
        } else if ((obj1 == null) || (obj2 == null)) {
            return false;
        }
        
        try {
            // getMethod finds the public equals(Object) declared on the class or inherited, so the
            // declaring class shows whether any class in the hierarchy overrides it.
            Method method = obj1.getClass().getMethod("equals", Object.class);
            // An override is trusted as is; only classes that inherit Object.equals, which is
            // identity, get compared by content through serialization.
            if (!method.getDeclaringClass().equals(Object.class)) {
                return obj1.equals(obj2);
            }
            
            return equalsByJSerializer(obj1, obj2);
        } catch (NoSuchMethodException exception) {
            // Every class has a public equals(Object), so this branch is not expected to be taken.
            return false;
        }
    }

    /**
     * Checks equality between two objects using JSerializer.
     *
     * @param obj1 the object1
     * @param obj2 the object2
     * @return the boolean
     */
    public static boolean equalsByJSerializer(Object obj1, Object obj2) {
        try {
            JSerializer serializer = JSerializerFactory.getInstance()
                    .getDefaultSerializer();
            // Objects are equal here only when their serialized bytes match byte for byte, so the
            // result depends on the serializer writing equal state in the same order.
            return Arrays.equals(serializer.serialize(obj1),
                    serializer.serialize(obj2));
        } catch (Exception exception) {
            // A serialization failure is logged and reported as not equal rather than thrown, so
            // callers cannot tell a failure from a real difference.
            Trace.logException(SDOUtils.class, exception, true);
            Trace.logError(SDOUtils.class,
                    "Comparison of objects using JSerializer failed.");
            return false;
        }
    }

    /**
     * Validate event id.
     * 
     * @param eventId
     *            the event id
     * 
     * @throws SDOFormatException
     *             the SDO format exception
     */
    public static void validateEventId(String eventId)
            throws SDOFormatException {
        if (!StringUtils.validateEventId(eventId)) {
            throw new SDOFormatException(ErrorMessages.format(
                    "Event id [%1$s] is invalid.", eventId));
        }
    }

    /**
     * Adds the advisory prototype if it does not already exist.
     * 
     * @param model
     *            the model
     * @param eventId
     *            the event id
     * 
     * @throws DatagramFactoryException
     *             the datagram factory exception
     */
    public static void addAdvisoryPrototype(String model, String eventId)
            throws DatagramFactoryException {
        // Each add helper is a no-op when a prototype with this event id already exists, so an
        // earlier registration is never replaced, whatever kind it was.
        if (!PrototypeFactory.existsPrototype(eventId)) {
            PrototypeFactory.addAdvisoryPrototype(model, eventId);
        }
    }

    /**
     * Adds the advisory prototype if it does not already exist.
     * 
     * @param eventId
     *            the event id
     * @param prototype
     *            the advisory prototype
     * 
     * @throws DatagramFactoryException
     *             the datagram factory exception
     */
    public static void addAdvisoryPrototype(String eventId,
            AdvisoryEventDatagram prototype) throws DatagramFactoryException {
        if (!PrototypeFactory.existsPrototype(eventId)) {
            PrototypeFactory.addAdvisoryPrototype(eventId, prototype);
        }
    }

    /**
     * Adds the event prototype.
     * 
     * @param model
     *            the model
     * @param eventId
     *            the event id
     */
    public static void addEventPrototype(String model, String eventId)
            throws DatagramFactoryException {
        if (!PrototypeFactory.existsPrototype(eventId)) {
            PrototypeFactory.addEventPrototype(model, eventId);
        }
    }

    /**
     * Adds the event prototype.
     * 
     * @param eventId
     *            the event id
     * @param prototype
     *            the event prototype
     */
    public static void addEventPrototype(String eventId, EventDatagram prototype)
            throws DatagramFactoryException {
        if (!PrototypeFactory.existsPrototype(eventId)) {
            PrototypeFactory.addEventPrototype(eventId, prototype);
        }
    }

    /**
     * Adds the data event prototype.
     * 
     * @param eventId
     *            the event id
     * @param dataType
     *            the data type
     * 
     * @throws DatagramFactoryException
     *             the datagram factory exception
     */
    public static void addDataEventPrototype(String eventId, String dataType)
            throws DatagramFactoryException {
        if (!PrototypeFactory.existsPrototype(eventId)) {
            PrototypeFactory.addDataEventPrototype(eventId, dataType);
        }
    }

    /**
     * Adds the data event prototype.
     * 
     * @param eventId
     *            the event id
     * @param dataPrototype
     *            the data prototype
     * 
     * @throws DatagramFactoryException
     *             the datagram factory exception
     */
    public static void addDataEventPrototype(String eventId,
            CloneableDataObject dataPrototype) throws DatagramFactoryException {
        if (!PrototypeFactory.existsPrototype(eventId)) {
            PrototypeFactory.addDataEventPrototype(eventId, dataPrototype);
        }
    }

    /**
     * Adds the data event prototype.
     * 
     * @param eventId
     *            the event id
     * @param prototype
     *            the data event prototype
     * 
     * @throws DatagramFactoryException
     *             the datagram factory exception
     */
    public static void addDataEventPrototype(String eventId,
            DataEvent prototype) throws DatagramFactoryException {
        if (!PrototypeFactory.existsPrototype(eventId)) {
            PrototypeFactory.addDataEventPrototype(eventId, prototype);
        }
    }

    /**
     * Adds the delta event prototype.
     * 
     * @param eventId
     *            the event id
     * @param dataType
     *            the data type
     * 
     * @throws DatagramFactoryException
     *             the datagram factory exception
     */
    public static void addDeltaEventPrototype(String eventId, String dataType)
            throws DatagramFactoryException {
        if (!PrototypeFactory.existsPrototype(eventId)) {
            PrototypeFactory.addDeltaEventPrototype(eventId, dataType);
        }
    }

    /**
     * Adds the delta event prototype.
     * 
     * @param eventId
     *            the event id
     * @param dataPrototype
     *            the data prototype
     * 
     * @throws DatagramFactoryException
     *             the datagram factory exception
     */
    public static void addDeltaEventPrototype(String eventId,
            CloneableDataObject dataPrototype) throws DatagramFactoryException {
        if (!PrototypeFactory.existsPrototype(eventId)) {
            PrototypeFactory.addDeltaEventPrototype(eventId, dataPrototype);
        }
    }

    /**
     * Adds the delta event prototype.
     * 
     * @param eventId
     *            the event id
     * @param prototype
     *            the delta event prototype
     * 
     * @throws DatagramFactoryException
     *             the datagram factory exception
     */
    public static void addDeltaEventPrototype(String eventId,
            DeltaEvent prototype) throws DatagramFactoryException {
        if (!PrototypeFactory.existsPrototype(eventId)) {
            PrototypeFactory.addDeltaEventPrototype(eventId, prototype);
        }
    }

    /**
     * Adds the opaque event prototype.
     * 
     * @param eventId
     *            the event id
     * @param dataType
     *            the data type
     * 
     * @throws DatagramFactoryException
     *             the datagram factory exception
     */
    public static void addOpaqueEventPrototype(String eventId, String dataType)
            throws DatagramFactoryException {
        if (!PrototypeFactory.existsPrototype(eventId)) {
            PrototypeFactory.addOpaqueEventPrototype(eventId, dataType);
        }
    }

    /**
     * Adds the opaque event prototype.
     * 
     * @param eventId
     *            the event id
     * @param dataPrototype
     *            the data prototype
     * 
     * @throws DatagramFactoryException
     *             the datagram factory exception
     */
    public static void addOpaqueEventPrototype(String eventId,
            CloneableDataObject dataPrototype) throws DatagramFactoryException {
        if (!PrototypeFactory.existsPrototype(eventId)) {
            PrototypeFactory.addOpaqueEventPrototype(eventId, dataPrototype);
        }
    }

    /**
     * Adds the opaque event prototype.
     * 
     * @param eventId
     *            the event id
     * @param prototype
     *            the opaque event prototype
     * 
     * @throws DatagramFactoryException
     *             the datagram factory exception
     */
    public static void addOpaqueEventPrototype(String eventId,
            OpaqueEvent prototype) throws DatagramFactoryException {
        if (!PrototypeFactory.existsPrototype(eventId)) {
            PrototypeFactory.addOpaqueEventPrototype(eventId, prototype);
        }
    }

    /**
     * Adds the exception prototype.
     * 
     * @param model
     *            the model
     * @param eventId
     *            the event id
     * 
     * @throws DatagramFactoryException
     *             the datagram factory exception
     */
    public static void addExceptionPrototype(String model, String eventId)
            throws DatagramFactoryException {
        if (!PrototypeFactory.existsPrototype(eventId)) {
            PrototypeFactory.addExceptionPrototype(model, eventId);
        }
    }

    /**
     * Adds the exception prototype.
     * 
     * @param eventId
     *            the event id
     * @param prototype
     *            the prototype
     * 
     * @throws DatagramFactoryException
     *             the datagram factory exception
     */
    public static void addExceptionPrototype(String eventId,
            ExceptionEventDatagram prototype) throws DatagramFactoryException {
        if (!PrototypeFactory.existsPrototype(eventId)) {
            PrototypeFactory.addExceptionPrototype(eventId, prototype);
        }
    }

    // EventDatagramFactory///////////////////////////////////////////

    /**
     * Creates the data event.
     * 
     * @param eventId
     *            the event id
     * @param data
     *            the data
     * 
     * @return the data event
     * 
     * @throws DatagramFactoryException
     *             the datagram factory exception
     * @throws SDOException
     *             the SDO exception
     * @throws SecurityViolationException
     *             the security violation exception
     */
    public static DataEvent createDataEvent(String eventId, Object data)
            throws DatagramFactoryException, SDOException,
            SecurityViolationException {
        // The cast assumes the prototype registered under eventId is a data event; any other kind
        // throws ClassCastException here.
        DataEvent event = (DataEvent) EventDatagramFactory.getInstance().createEvent(
                eventId);
        event.setData(data);
        return event;
    }

    // OpaqueDatagramFactory//////////////////////////////////////////

    /**
     * Creates the opaque event.
     * 
     * @param eventId
     *            the event id
     * @param data
     *            the data
     * 
     * @return the opaque event
     * 
     * @throws DatagramFactoryException
     *             the datagram factory exception
     * @throws SDOException
     *             the SDO exception
     * @throws SecurityViolationException
     *             the security violation exception
     */
    public static OpaqueEvent createOpaqueEvent(String eventId, Object data)
            throws DatagramFactoryException, SDOException,
            SecurityViolationException {
        // The cast assumes the prototype registered under eventId is an opaque event; any other
        // kind throws ClassCastException here.
        OpaqueEvent event = (OpaqueEvent) OpaqueDatagramFactory.getInstance()
                .createEvent(eventId);
        event.setData(data);
        return event;
    }

    /**
     * Creates the payload object for SDO.
     *
     * @param semanticType the semantic type
     * @return the object
     * @throws DatagramFactoryException the datagram factory exception
     */
    public static Object createDataObject(String semanticType)
            throws DatagramFactoryException {

        SemanticType type = context.getSemanticTypeCache()
                .lookupSemanticType(semanticType);
        // An unknown semantic type name is rejected with code 5014 before any class loading is
        // attempted.
        if (type == null) {
            throw new DatagramFactoryException(
                    5014,
                    ErrorMessages.format(
                            "Semantic type [%1$s] does not exist.",
                            semanticType));
        }

        // The type is checked before instantiation, so an event-like type is never instantiated as
        // a payload.
        checkSemanticType(type);

        Object payload = createDataObject(type);

        return payload;
    }

    /**
     * Creates the payload object for SDO.
     *
     * @param type the type
     * @return the object
     * @throws DatagramFactoryException the datagram factory exception
     */
    public static Object createDataObject(SemanticType type)
            throws DatagramFactoryException {
        Object payload;

        try {
            // The payload class is resolved through the context's system class loader chain, so
            // payload classes need not be visible to the loader of this class.
            payload = ClassUtils.createFromClassName(SDOUtils.class,
                    type.getClassName(), context.getSystemClassLoaderChain());
        } catch (UtilitiesException exception) {
            // Any failure to create the instance, such as a missing class or constructor, is
            // reported with code 5040 and the cause kept.
            throw new DatagramFactoryException(
                    5040,
                    "Creation of payload instance failed.", exception);
        }

        return payload;
    }

    /**
     * Check data class.
     *
     * @param context the context
     * @param dataClass the data class
     * @throws DatagramFactoryException the datagram factory exception
     */
    public static void checkDataClass(FabricContext context, Class dataClass)
            throws DatagramFactoryException {
        if (dataClass == null) {
            throw new DatagramFactoryException(
                    5004,
                    ErrorMessages.format("%1$s is null.",
                            "Payload class"));
        }

        SemanticType type = context.getSemanticTypeCache()
                .lookupSemanticClass(dataClass);
        if (type == null) {
            throw new DatagramFactoryException(
                    5040,
                    "Semantic type does not exist for payload class '"
                            + dataClass.getName() + "'.");
        }

        // A payload class that maps to an event-like semantic type is rejected here just as in
        // createDataObject.
        checkSemanticType(type);
    }

    /**
     * Check semantic type.
     * 
     * @param type
     *            the type
     * 
     * @throws DatagramFactoryException
     *             the datagram factory exception
     */
    private static void checkSemanticType(SemanticType type)
            throws DatagramFactoryException {
        // A null ancestor type passes the check, so types without an ancestor are always accepted
        // as payloads.
        String ancestorType = type.getAncestorType();
        // These ancestor names mark event types, which may not be used as the payload of another
        // event.
        if ((ancestorType != null)
                && ((ancestorType.equals("event"))
                        || (ancestorType.equals("datagram"))
                        || (ancestorType.equals("opaque"))
                        || (ancestorType
                                .equals("advisory"))
                        || (ancestorType
                                .equals("exception")))) {
            throw new DatagramFactoryException(
                    5040,
                    "Semantic type of event payload cannot be a descendant of ImmutableEventDatagram.");
        }
    }

    /**
     * Checks if is system event id.
     * 
     * @param eventId
     *            the event id
     * 
     * @return true, if is system event id
     */
    public static boolean isSystemEventId(String eventId) {
        // An id counts as system if any of the four registries claims it; a false result means
        // none of them does.
        if (ReservedSubjects.isReserved(eventId)
                || SystemEvents.isSystem(eventId)
                || SystemAdvisories.isSystem(eventId)
                || SystemExceptions.isSystem(eventId)) {
            return true;
        }

        return false;
    }

    
    /**
     * Walks the type graph of the object's class and collects every String value whose whole text
     * matches regex, keyed by its full path with pathPrefix in front; for example a list element
     * at index 2 of field items yields keys under items[2]/. Map keys are added with their
     * toString form as [key=...]. Insertion order follows the traversal, and a later duplicate
     * path replaces the earlier value. A null object throws NullPointerException.
     */
    public static Map<String, String> findSDOElements(Object object, String regex, String pathPrefix,
						  ReferencePathManager sdrManager, TypeAnalyzer typeAnalyzer) throws TypeAnalyzerException {
    	final String pathPrefixNew = pathPrefix;
    	final ReferencePathManager sdrManagerNew = sdrManager;
    	final String regexNew = regex;
    	final Object objectNew = object;
    	final Map<String, String> result = new LinkedHashMap<>();
    	
    	typeAnalyzer.getTypeGraph(object.getClass()).traverse(new TypeGraphVisitor() {

    		@Override
    		public boolean visit(TypeGraph node, int level) throws TypeAnalyzerException {
    			String path = node.getPath();
    			String fullPath = pathPrefixNew + path;
    			// Trailing slashes are dropped so the key does not end with one, for example a/b/
    			// becomes a/b.
    			fullPath = StringUtils.removeEnd(fullPath, "/");

    			try {
    				// The lookup path is relative to the current object, so the prefix is left out
    				// here and only added to the result keys.
    				Object value = sdrManagerNew.getValueAtPath("/" + path, objectNew);
    				if (value instanceof String) {
    					String str = (String) value;
    					// String.matches needs the whole string to match the pattern, not a
    					// substring.
    					if (str.matches(regexNew)) {
    						String p = StringUtils.removeEnd(fullPath, "/");
    						result.put(p, str);
    					}

    					return true;
    				}
    				else if (value instanceof List<?>) {
    					List<?> l = (List<?>) value;
    					for (int i = 0; i < l.size(); i++) {
    						// Each list element is analyzed by its own runtime class, because the
    						// static type graph cannot describe element contents.
    						result.putAll(findSDOElements(l.get(i), regexNew, fullPath + "[" + i + "]/", sdrManagerNew, typeAnalyzer));
    					}

    					// Returning false stops the static traversal below this node, since the
    					// elements were already searched recursively above.
    					return false;
    				}
    				else if (value instanceof Map<?,?>) {
    					Map<?,?> m = (Map<?,?>) value;
    					for (Object o : m.entrySet()) {
    						@SuppressWarnings("rawtypes")
    						Map.Entry e = (Map.Entry) o;
							// Map values are searched the same way as list elements, with the key
							// placed in the path in place of the index.
							result.putAll(findSDOElements(e.getValue(), regexNew, fullPath + "[key=" + e.getKey() + "]/", sdrManagerNew, typeAnalyzer));
						}

    					return false;
    				}
					else {
						return true;
					}
				} 
    			catch (Exception e2) {
					// Checked exceptions cannot pass through visit, so they are wrapped; one
					// failing path ends the whole search.
					throw new RuntimeException(e2);
				}
    		}

			@Override
			public void afterChildrenVisit(TypeGraph node, int level) throws TypeAnalyzerException {
			}

		});
    	
		return result;
    }
    
}
