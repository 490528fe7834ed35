/*
 * Turns values read through JDBC (scalars, arrays, collections, maps and plain Java objects) into
 * Olingo Property trees shaped by the EDM types of the service metadata. createProperty is the
 * entry point: it picks a primitive or complex path from the type kind, and each fill method calls
 * createProperty again for every element, field or map entry, so nested structures are built depth
 * first. Every property it builds is a RealValueProperty that keeps the value it was made from.
 * convertToEdm turns LOB and binary wrappers into byte arrays or strings on the way out, and
 * convertToSql turns string operation parameters into typed Java values on the way in.
 */
package com.alvitra.omf.odata.v4.server.jdbc;

import com.alvitra.Trace;
import com.alvitra.ds.jdbc.JDBCArray;
import com.alvitra.ds.types.BinaryData;
import com.alvitra.lib.utils.ClassUtils;
import org.apache.olingo.commons.api.data.ComplexValue;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmComplexType;
import org.apache.olingo.commons.api.edm.EdmElement;
import org.apache.olingo.commons.api.edm.EdmParameter;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.commons.core.edm.primitivetype.EdmBoolean;
import org.apache.olingo.commons.core.edm.primitivetype.EdmPrimitiveTypeFactory;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ServiceMetadata;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Convert SQL Query/ResultSet value to OData 4 format.
 */
public class PropertyValueHelper {

    /**
     * Callback used by iterate; unlike java.util.function.Consumer it may throw the checked
     * ODataApplicationException and SQLException raised by the recursive createProperty calls in
     * the lambdas.
     */
    private interface ValueVisitor {
        void onValue(final Object value) throws ODataApplicationException, SQLException;
    }

    /**
     * A property that also keeps the value it was made from (the column or field value as read),
     * next to the OData value it is converted to.
     */
    static class RealValueProperty extends Property {
        /**
         * Set before any JDBCArray unwrapping in createProperty, so for an array column this holds
         * the JDBCArray object itself rather than its contents.
         */
        private Object realValue;

        Object getRealValue() {
            return realValue;
        }

        void setRealValue(Object realValue) {
            this.realValue = realValue;
        }
    }

    /**
     * Map real SQL ResultSet value into {@link Property} object.
     *
     * @param edm Edm service metadata object.
     * @param propertyName Property name.
     * @param propertyType Property type.
     * @param value Property value to convert.
     *
     * @return Property object.
     */
    public static Property createProperty(final ServiceMetadata edm,
                                          String propertyName,
                                          final EdmType propertyType,
                                          Object value)
            throws SQLException, ODataApplicationException {

        RealValueProperty property = new RealValueProperty();

        property.setName(propertyName);
        property.setType(propertyType.getFullQualifiedName().getFullQualifiedNameAsString());
        property.setRealValue(value);

        // Map special case, checked before the general dispatch: if the complex type declares an
        // "entries" property, the whole map is converted under that single sub-property using the
        // entries type, and the outer property becomes a complex value holding just that one
        // sub-property.
        if ((value instanceof Map) &&
                propertyType.getKind() == EdmTypeKind.COMPLEX) {

            EdmComplexType mapComplexTypeBefore = edm.getEdm().getComplexType(propertyType.getFullQualifiedName());

            if (mapComplexTypeBefore != null) {
                EdmElement entryProperty = mapComplexTypeBefore.getProperty("entries");

                if (entryProperty != null) {
                    property.setType(propertyType.getFullQualifiedName().getFullQualifiedNameAsString());
                    ComplexValue entriesComplexValue = new ComplexValue();
                    entriesComplexValue.getValue().add(createProperty(edm, "entries", entryProperty.getType(), value));
                    property.setValue(ValueType.COMPLEX, entriesComplexValue);
                    return property;
                }
            }
        }

        // Unwraps the JDBC array so that isIterable and iterate below see its contents instead of
        // the wrapper.
        if (value instanceof JDBCArray) {
            value = ((JDBCArray)value).getArray();
        }

        // Only primitive and complex kinds are handled; any other kind, such as enum or entity,
        // ends in an HTTP 500 exception.
        if (propertyType.getKind() == EdmTypeKind.PRIMITIVE) {
            fillPropertyPrimitive(propertyType, value, property);
        } else if (propertyType.getKind() == EdmTypeKind.COMPLEX) {
            fillPropertyComplex(edm, propertyType, value, property);
        } else {
            throw new ODataApplicationException("Unsupported property type kind '" + propertyType.getKind() + "', typeName '" + propertyType.getFullQualifiedName().getName() + "'.",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
        }

        return property;
    }

    /**
     * Arrays and collections become a primitive collection whose type name is rewritten to its
     * collection form; anything else becomes one primitive value. Every element or single value
     * goes through convertToEdm, so a Blob or Clob is turned into bytes or a string.
     */
    private static void fillPropertyPrimitive(EdmType propertyType,
                                              Object value,
                                              Property property) throws ODataApplicationException, SQLException {

        // A byte[] for an Edm.Binary property counts as iterable, so without the name check each
        // byte would become a separate collection item instead of one binary value.
        if (isIterable(value) &&
                // Binary data is iterable type, but we should encode its as one row
                !propertyType.getName().equals("Binary")
                ) {

            // Primitive collection
            List<Object> valueList = new ArrayList<>();
            // The empty list is attached first and filled in place by the visitor, so the property
            // always ends up with a collection, even for a null or empty input.
            property.setValue(ValueType.COLLECTION_PRIMITIVE, valueList);
            // Change property with collection type name
            property.setType(ODataHelper.getCollectionTypeName(
                                propertyType.getFullQualifiedName().getFullQualifiedNameAsString(), true));

            iterate(value, v -> {
                valueList.add(convertToEdm(v));
            });
        } else {
            property.setValue(ValueType.PRIMITIVE, convertToEdm(value));
        }
    }

    /**
     * Chooses by the runtime shape of the value: arrays and collections first, then maps, then any
     * other non-null object read by reflection. A null value gives a complex property whose value
     * is null.
     */
    private static void fillPropertyComplex(final ServiceMetadata edm,
                                            final EdmType propertyType,
                                            Object value,
                                            Property property) throws ODataApplicationException, SQLException {

        if (isIterable(value)) {
            fillPropertyComplexIterable(edm, propertyType, value, property);
        } else if (value instanceof Map) {
            fillPropertyComplexMap(edm, propertyType, value, property);
        } else if (value != null) {
            fillPropertyComplexValue(edm, propertyType, value, property);
        } else {
            property.setValue(ValueType.COMPLEX, convertToEdm(value));
        }
    }

    /**
     * Builds one complex value from a Java object by reflection. When the EDM complex type
     * declares properties, each declared name is read from a field of that same name. When it
     * declares none but is open, every instance field that is not final, static or transient is
     * read and typed from its runtime value. A type with no properties that is not open leaves the
     * complex value empty.
     */
    private static void fillPropertyComplexValue(ServiceMetadata edm,
                                                 EdmType propertyType,
                                                 Object value,
                                                 Property property) throws ODataApplicationException, SQLException {
        ComplexValue complexValue = new ComplexValue();
        property.setValue(ValueType.COMPLEX, complexValue);
        property.setType(propertyType.getFullQualifiedName().getFullQualifiedNameAsString());

        EdmComplexType edmComplexType = edm.getEdm().getComplexType(propertyType.getFullQualifiedName());
        // The complex type must exist in the service metadata; if it doesn't, the request fails
        // with HTTP 500 instead of producing an untyped value.
        if (edmComplexType == null) {
            throw new ODataApplicationException("Complex type '" + propertyType.getName() + "', for property '" + propertyType.getFullQualifiedName().getName() + "' not found.",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
        }

        if (edmComplexType.getPropertyNames().size() > 0) {
            // PropertyComplex property referenced to existing Complext type
            for(String subPropertyName : edmComplexType.getPropertyNames()) {
                Object subValue = null;
                try {
                    // Get property by reflection
                    Field field = value.getClass().getDeclaredField(subPropertyName);
                    field.setAccessible(true);
                    subValue = field.get(value);
                } catch(NoSuchFieldException|SecurityException|IllegalArgumentException|IllegalAccessException exception) {
                    throw new ODataApplicationException("Failed to get value for property '" + subPropertyName + "'. Cause: " + exception.getMessage(),
                            HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, exception);
                }

                // The sub-property uses the type declared in the EDM, not one inferred from the
                // Java field, and goes back through createProperty so nested objects and arrays
                // are handled.
                complexValue.getValue().add(createProperty(edm, subPropertyName, edmComplexType.getProperty(subPropertyName).getType(), subValue));
            }
        } else if (edmComplexType.isOpenType()) {
            // PropertyComplex property is referenced to Open type
            for (Field field : ClassUtils.getAllFields(value.getClass())) {
                if (!Modifier.isFinal(field.getModifiers()) &&
                        !Modifier.isStatic(field.getModifiers()) &&
                        !Modifier.isTransient(field.getModifiers())) {

                    Object subValue = null;
                    try {
                        // Get property by reflection
                        field.setAccessible(true);
                        subValue = field.get(value);
                    } catch(IllegalArgumentException|IllegalAccessException exception) {
                        throw new ODataApplicationException("Failed to get value for property '" + field.getName() + "'. Cause: " + exception.getMessage(),
                                HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, exception);
                    }

                    // The sub-property type is inferred from the runtime value by getEdmType, so a
                    // null field is typed as Boolean with a null value.
                    complexValue.getValue().add(createProperty(edm, field.getName(), getEdmType(propertyType.getNamespace(), edm, subValue), subValue));
                }
            }
        }
    }

    /**
     * Converts a Map in one of two shapes. A complex type with exactly two properties, "key" and
     * "value", yields a collection of key/value entries. An open complex type yields one complex
     * value holding an "entries" collection of the map-entry type from the same namespace. In
     * every other case, including a missing type, only a warning is logged and the property's
     * value is never set.
     */
    private static void fillPropertyComplexMap(ServiceMetadata edm,
                                               EdmType propertyType,
                                               Object value,
                                               Property property) throws SQLException, ODataApplicationException {

        EdmComplexType mapEntryComplexType = edm.getEdm().getComplexType(propertyType.getFullQualifiedName());
        if (mapEntryComplexType != null) {
            if (mapEntryComplexType.getPropertyNames().size() == 2 &&
                    // There is Map<String,String> static type referenced property with "key" and "value" sub-properties.
                    ((EdmComplexType) propertyType).getProperty("key") != null &&
                    ((EdmComplexType) propertyType).getProperty("value") != null) {

                List<ComplexValue> mapEntryComplexValueList = new ArrayList<>();
                property.setValue(ValueType.COLLECTION_COMPLEX, mapEntryComplexValueList);
                // Change property with collection type name
                property.setType(ODataHelper.getCollectionTypeName(
                        propertyType.getFullQualifiedName().getFullQualifiedNameAsString(), true));

                Iterator iterator = ((Map) value).entrySet().iterator();
                while(iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    ComplexValue mapEntryComplexValue = new ComplexValue();
                    mapEntryComplexValue.getValue().add(createProperty(edm, "key", mapEntryComplexType.getProperty("key").getType(), entry.getKey()));

                    Property vProperty = null;
                    EdmType valueType = mapEntryComplexType.getProperty("value").getType();

                    // For a declared value type of "object", the real type is taken from the entry
                    // value. A primitive result is wrapped in an "object" complex property, so the
                    // entry reads as value: { value: primitive }. Any other case falls through to
                    // createProperty with the declared value type.
                    if (valueType.getKind() == EdmTypeKind.COMPLEX && valueType.getName().equals(SqlEdmType.OBJECT_TYPE)) {
                        EdmType realValueType = getEdmType(valueType.getNamespace(), edm, entry.getValue());
                        if (realValueType.getKind() == EdmTypeKind.PRIMITIVE) {
                            vProperty = wrapInComplexProperty("value", valueType, entry.getValue(), createProperty(edm, "value", realValueType, entry.getValue()));
                        }
                    }

                    if (vProperty == null) {
                        vProperty = createProperty(edm, "value", valueType, entry.getValue());
                    }

                    mapEntryComplexValue.getValue().add(vProperty);
                    mapEntryComplexValueList.add(mapEntryComplexValue);
                }
            } else if (mapEntryComplexType.isOpenType()) {

                // Map<Object,object>
                mapEntryComplexType = edm.getEdm().getComplexType(new FullQualifiedName(propertyType.getNamespace(), ComplexTypesHelper.EDM_MAP_ENTRY));
                // Needs the shared map-entry complex type from the same namespace; without it a
                // warning is logged and the property keeps no value.
                if (mapEntryComplexType != null) {
                    ComplexValue propertyComplexValue = new ComplexValue();
                    property.setValue(ValueType.COMPLEX, propertyComplexValue);
                    property.setType(propertyType.getFullQualifiedName().getFullQualifiedNameAsString());

                    List<ComplexValue> entriesComplexValueList = new ArrayList<>();

                    Iterator iterator = ((Map) value).entrySet().iterator();
                    while(iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        ComplexValue entryComplexValue = new ComplexValue();
                        // Key
                        entryComplexValue.getValue().add(createProperty(edm, "key", getEdmType(propertyType.getNamespace(), edm, entry.getKey()), entry.getKey()));
                        // Value
                        entryComplexValue.getValue().add(createProperty(edm, "value", getEdmType(propertyType.getNamespace(), edm, entry.getValue()), entry.getValue()));

                        entriesComplexValueList.add(entryComplexValue);
                    }

                    // The entries end up under a single "entries" collection property, typed as a
                    // collection of the map-entry type, inside the property's complex value.
                    propertyComplexValue.getValue().add(wrapInComplexCollectionProperty("entries", mapEntryComplexType, value, entriesComplexValueList));
                } else {
                    Trace.logError(PropertyValueHelper.class, "WARNING: Complex type " + new FullQualifiedName(propertyType.getNamespace(), ComplexTypesHelper.EDM_MAP_ENTRY).getFullQualifiedNameAsString() + " not found.");
                }

            } else {
                Trace.logError(PropertyValueHelper.class, "WARNING: Map property '" + propertyType.getFullQualifiedName().getName() + "' value of type '" + value.getClass() + "' cannot be filled into not open type '" + mapEntryComplexType.getFullQualifiedName().getFullQualifiedNameAsString() + "'.");
            }
        } else {
            Trace.logError(PropertyValueHelper.class, "WARNING: Map entry complex type '" + propertyType.getName() + "', for property '" + propertyType.getFullQualifiedName().getName() + "' not found.");
        }
    }

    /**
     * Every element of the array or collection becomes one complex value in a complex collection.
     * For the generic "object" type, each element's type is inferred on its own. Elements whose
     * conversion yields a null value are added as null entries, so the output keeps the input's
     * length and order.
     */
    private static void fillPropertyComplexIterable(final ServiceMetadata edm,
                                                    final EdmType propertyType,
                                                    Object value,
                                                    Property property) throws ODataApplicationException, SQLException {
        // Collection of complex values
        List<ComplexValue> complexValueList = new ArrayList<>();

        property.setValue(ValueType.COLLECTION_COMPLEX, complexValueList);
        // Change property with collection type name
        property.setType(ODataHelper.getCollectionTypeName(
                propertyType.getFullQualifiedName().getFullQualifiedNameAsString(), true));

        iterate(value, v -> {

            ComplexValue complexValue = new ComplexValue();
            EdmType elementPropertyType = propertyType;
            String propertyName = "";
            // Check for object
            if (propertyType.getFullQualifiedName().getName().equals(SqlEdmType.OBJECT_TYPE)) {
                // When the metadata has no complex type for the inferred element type, getEdmType
                // returns null, and the declared "object" type is kept for that element.
                elementPropertyType = getEdmType(propertyType.getNamespace(), edm, v);
                if (elementPropertyType == null) {
                    elementPropertyType = propertyType;
                }
                // Primitive and nested iterable elements need a property name inside the element's
                // complex value; complex elements keep the empty name because their sub-properties
                // are unwrapped below. Example: Object[] {5, pojo} gives one element whose
                // property is named "value" and one element holding the pojo's fields directly.
                if (elementPropertyType.getKind() == EdmTypeKind.PRIMITIVE || isIterable(v)) {
                    propertyName = "value";
                }
            }

            Property vProperty = createProperty(edm, propertyName, elementPropertyType, v);
            // A null element under the "object" type is typed as Boolean and yields a primitive
            // property with a null value, which becomes a null entry in the list here.
            if (vProperty.getValue() != null) {
                // Checked before isComplex so that a nested complex collection, such as a row of a
                // two-dimensional array, is kept as one sub-property and not unwrapped.
                if (vProperty.getValueType() == ValueType.COLLECTION_COMPLEX) {
                    // Two-dimensional array
                    complexValue.getValue().add(vProperty);
                } else if (vProperty.isComplex()) {
                    // Unwrap sub-properties of the complex value into the element
                    complexValue.getValue().addAll(((ComplexValue)vProperty.getValue()).getValue());
                } else {
                    // Primitive value wrapped by property with primitive type
                    complexValue.getValue().add(vProperty);
                }
            } else {
                complexValue = null;
            }

            complexValueList.add(complexValue);
        });
    }

    /**
     * Wrap property into property with complex type.
     *
     * @param name Name of property.
     * @param edmType Type of property.
     * @param realValue Real value.
     *
     * @param property Property value to wrapping.
     *
     * @return Wrapped property.
     */
    private static Property wrapInComplexProperty(String name,
                                                  EdmType edmType,
                                                  Object realValue,
                                                  Property property) {

        // The wrapper carries the same real value as the wrapped property, so both report the
        // original Java value.
        RealValueProperty vProperty = new RealValueProperty();
        vProperty.setName(name);
        vProperty.setType(edmType.getFullQualifiedName().getFullQualifiedNameAsString());
        vProperty.setRealValue(realValue);
        ComplexValue complexValue = new ComplexValue();
        complexValue.getValue().add(property);
        vProperty.setValue(ValueType.COMPLEX, complexValue);

        return vProperty;
    }

    /**
     * Copies the given entries into a new list owned by the wrapper and types it with the
     * collection form of the entry type name.
     */
    private static Property wrapInComplexCollectionProperty(String name,
                                                            EdmType edmType,
                                                            Object realValue,
                                                            List<ComplexValue> complexValues) {
        RealValueProperty vProperty = new RealValueProperty();
        vProperty.setName(name);
        vProperty.setType(ODataHelper.getCollectionTypeName(
                edmType.getFullQualifiedName().getFullQualifiedNameAsString(), true));
        vProperty.setRealValue(realValue);

        List<ComplexValue> complexValueList = new ArrayList<>();
        vProperty.setValue(ValueType.COLLECTION_COMPLEX, complexValueList);
        complexValueList.addAll(complexValues);

        return vProperty;
    }

    /**
     * Map Java class into OData 4 type.
     *
     * @param namespace Namespace of the EDM types.
     * @param edm Edm service metadata object.
     * @param value Field value instance.
     *
     * @return EDM type;
     */
    private static EdmType getEdmType(String namespace, ServiceMetadata edm, Object value) {
        // A null value is given the Boolean primitive type only so that it takes the primitive
        // path and yields a null primitive value.
        if (value == null) {
            return EdmBoolean.getInstance();
        }

        // Classes that JavaTypeToEdmMapping maps to a primitive kind get that primitive type;
        // every other class falls back to the "object" complex type of the namespace, which is
        // null if the metadata does not define it.
        SqlEdmType keySqlEmdType = JavaTypeToEdmMapping.get(value.getClass());
        if (keySqlEmdType.getPrimitiveKind() != null) {
            return EdmPrimitiveTypeFactory.getInstance(keySqlEmdType.getPrimitiveKind());
        }

        return edm.getEdm().getComplexType(new FullQualifiedName(namespace, SqlEdmType.OBJECT_TYPE));
    }

    /**
     * Check is value has iterable type.
     *
     * @param value Value to check.
     *
     * @return Is value has iterable type.
     */
    private static boolean isIterable(Object value) {
        // Any array counts, byte[] included, which is why fillPropertyPrimitive must exclude
        // Binary. Maps do not implement Collection, so they are not iterable here.
        return value != null && (
                Collection.class.isAssignableFrom(value.getClass()) ||
                // Is array
                value.getClass().isArray());
    }

    /**
     * Iterate through value which possible has iterable type.
     *
     * @param value Value to iterate.
     * @param visitor Visitor which visites iterate value.
     */
    private static void iterate(Object value, ValueVisitor visitor) throws ODataApplicationException, SQLException {
        // A null or non-iterable value never calls the visitor, so the caller's collection stays
        // empty.
        if (value != null) {
            if (value instanceof Collection) {
                for (Object v : (Collection)value) {
                    visitor.onValue(v);
                }
            } else if (value.getClass().isArray()) {
                // Array.get boxes primitive elements, so an int[] {1, 2} is visited as Integer 1
                // and Integer 2.
                for (int i = 0; i < Array.getLength(value); ++i) {
                    visitor.onValue(Array.get(value, i));
                }
            }
        }
    }

    /**
     * Convert binary data and SQL BLOB values to array of bytes, SQL CLOB values to string.
     *
     * @param value Value to convert.
     *
     * @return Converted value.
     */
    public static Object convertToEdm(Object value) throws SQLException {
        // Any value of another type, null included, is returned unchanged.
        if (value instanceof BinaryData) {
            return ((BinaryData)value).getBytes();
        }
        if (value instanceof Blob) {
            // LOB positions are 1-based, so starting at 1 with the full length reads the whole
            // content.
            return ((Blob)value).getBytes(1, (int)((Blob)value).length());
        }
        if (value instanceof Clob) {
            return ((Clob)value).getSubString(1, (int)((Clob)value).length());
        }
        return value;
    }

    /**
     * Convert parameter value into typed SQL parameter from string OData parameter value.
     *
     * @param edmParameter EdmParameter Typed parameter.
     * @param value Parameter value to convert.
     *
     * @return Typed parameter value.
     */
    public static Object convertToSql(EdmParameter edmParameter,
                                      Object value) throws EdmPrimitiveTypeException {
        // Only string values for parameters of primitive type are parsed; every other value, null
        // included, is returned as given.
        if (value != null && (value instanceof String) && edmParameter.getType().getKind() == EdmTypeKind.PRIMITIVE) {
            EdmPrimitiveTypeKind primiitiveTypeKind = null;
            try {
                // The kind is looked up by the simple type name, such as "Int32"; a name with no
                // matching enum constant leaves the kind null, and the string is returned
                // unparsed.
                primiitiveTypeKind = EdmPrimitiveTypeKind.valueOf(edmParameter.getType().getFullQualifiedName().getName());
            } catch (Exception exc) {} // Ignore error

            if (primiitiveTypeKind != null) {

                String svalue = (String)value;
                EdmPrimitiveType primitiveType = EdmPrimitiveTypeFactory.getInstance(primiitiveTypeKind);

                // Strip enclosing single quotes
                if (svalue.length() > 1 && svalue.startsWith("'") && svalue.endsWith("'")) {
                    svalue = svalue.substring(1, svalue.length() - 1);
                }

                // The requested Java class decides the result type: java.sql.Timestamp for
                // DateTimeOffset, java.sql.Date for Date, java.sql.Time for TimeOfDay, and
                // Object.class for every other kind. Unparsable input raises
                // EdmPrimitiveTypeException to the caller.
                if (primiitiveTypeKind == EdmPrimitiveTypeKind.DateTimeOffset) {
                    value = primitiveType.valueOfString(
                            svalue,
                            edmParameter.isNullable(),
                            edmParameter.getMaxLength(),
                            edmParameter.getPrecision(),
                            edmParameter.getScale(),
                            false, Timestamp.class);
                } else if (primiitiveTypeKind == EdmPrimitiveTypeKind.Date) {
                    value = primitiveType.valueOfString(
                            svalue,
                            edmParameter.isNullable(),
                            edmParameter.getMaxLength(),
                            edmParameter.getPrecision(),
                            edmParameter.getScale(),
                            false, Date.class);
                } else if (primiitiveTypeKind == EdmPrimitiveTypeKind.TimeOfDay) {
                    value = primitiveType.valueOfString(
                            svalue,
                            edmParameter.isNullable(),
                            edmParameter.getMaxLength(),
                            edmParameter.getPrecision(),
                            edmParameter.getScale(),
                            false, Time.class);
                } else {
                    value = primitiveType.valueOfString(
                            svalue,
                            edmParameter.isNullable(),
                            edmParameter.getMaxLength(),
                            edmParameter.getPrecision(),
                            edmParameter.getScale(),
                            false, Object.class);
                }

                // For OData Date and TimeOfDay types timestamp cast into SQL Date or Time
                if (value instanceof Timestamp) {
                    // If parsing still gave a Timestamp for a Date or TimeOfDay parameter, its
                    // epoch milliseconds are rewrapped as the matching SQL type, so the JDBC layer
                    // receives a Date or a Time.
                    long millis = ((Timestamp)value).getTime();
                    if (primiitiveTypeKind == EdmPrimitiveTypeKind.Date) {
                        value = new Date(millis);
                    } else if (primiitiveTypeKind == EdmPrimitiveTypeKind.TimeOfDay) {
                        value = new Time(millis);
                    }
                }
            }
        }

        return value;
    }
}
