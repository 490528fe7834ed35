/*
 * Builds the OData complex types of a schema and caches them by name in one map that every method
 * reads and writes. JDBC columns and Java types are first mapped to SqlEdmType values, and
 * whenever the result is complex a matching CsdlComplexType is created and stored, so a later
 * request for the same name reuses the cached entry. Classes in the semantic_type or java groups
 * are analyzed through a TypeGraph, and each field at level 1 is mapped back through the Java-type
 * path, which adds nested types as well. Generic maps and collections become generated
 * "_Map_Entry" and "_Map" types, and extended-type annotations are added only while
 * ODataHelper.withExtendedTypes() is on.
 */
package com.alvitra.omf.odata.v4.server.jdbc;

import com.alvitra.Trace;
import com.alvitra.lib.analyzer.TypeAnalyzer;
import com.alvitra.lib.analyzer.TypeAnalyzerException;
import com.alvitra.lib.analyzer.TypeAnalyzerFactory;
import com.alvitra.lib.analyzer.TypeGraph;
import com.alvitra.lib.analyzer.TypeGraphVisitor;
import com.alvitra.lib.utils.SemanticTypeResolver;
import org.apache.olingo.commons.api.ODataException;
import org.apache.olingo.commons.api.edm.provider.CsdlAnnotatable;
import org.apache.olingo.commons.api.edm.provider.CsdlComplexType;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import com.alvitra.omf.odata.v4.server.jdbc.model.JdbcModel;
import com.alvitra.repository.types.SemanticType;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplexTypesHelper {

    /**
     * Names under which initDefaultComplexTypes registers the generic map and map-entry types.
     */
    public static String EDM_MAP = "EdmMap";
    public static String EDM_MAP_ENTRY = "EdmMapEntry";

    /**
     * Cache of the complex types created so far, keyed by stored type name; each add method checks
     * it first and returns or reuses an existing entry instead of building a new one.
     */
    private Map<String, CsdlComplexType> complexTypes = new HashMap<>();

    private SemanticTypeResolver semanticTypeResolver;

    /**
     * Passed to SqlEdmType.getTypeName so every property type name is qualified with the schema
     * namespace.
     */
    private String namespace;

    ComplexTypesHelper(SemanticTypeResolver semanticTypeResolver, String namespace) {
        this.semanticTypeResolver = semanticTypeResolver;
        this.namespace = namespace;
    }

    /**
     * Returns the cache field itself, so callers see types added later and any change they make
     * reaches this helper.
     */
    Map<String, CsdlComplexType> getComplexTypes() {
        return complexTypes;
    }

    /**
     * Add default types to the map
     */
    void initDefaultComplexTypes() {
        // Add default 'object' type
        if (!complexTypes.containsKey(SqlEdmType.OBJECT_TYPE)) {
            // The object type is open, so any property may be placed on it.
            CsdlComplexType complexType = new CsdlComplexType();
            complexType.setName(SqlEdmType.OBJECT_TYPE);
            complexType.setOpenType(true);
            if (ODataHelper.withExtendedTypes()) {
                complexType.getAnnotations().add(OdataAnnotations.typeGroup(OdataExtendedTypeGroup.primitive));
                complexType.getAnnotations().add(OdataAnnotations.typeName(SqlEdmType.OBJECT_TYPE));
            }
            complexTypes.put(complexType.getName(), complexType);
        }
        // Add default 'EdmMapEntry' type
        if (!complexTypes.containsKey(EDM_MAP_ENTRY)) {
            // Open as well, so map entries can carry properties that are not declared here.
            CsdlComplexType complexType = new CsdlComplexType();
            complexType.setName(EDM_MAP_ENTRY);
            complexType.setOpenType(true);
            if (ODataHelper.withExtendedTypes()) {
                complexType.getAnnotations().add(OdataAnnotations.typeGroup(OdataExtendedTypeGroup.map_entry));
            }
            complexTypes.put(complexType.getName(), complexType);
        }
        // Add default 'EdmMap' type
        if (!complexTypes.containsKey(EDM_MAP)) {
            CsdlComplexType complexType = new CsdlComplexType();
            complexType.setName(EDM_MAP);
            if (ODataHelper.withExtendedTypes()) {
                complexType.getAnnotations().add(OdataAnnotations.typeGroup(OdataExtendedTypeGroup.map));
            }
            // EdmMap has a single nullable collection property "entries" whose type is the object
            // type qualified by the namespace.
            CsdlProperty property = new CsdlProperty();
            property.setName("entries");
            property.setType(SqlEdmType.object().getTypeName(namespace));
            property.setNullable(true);
            property.setCollection(true);
            complexType.getProperties().add(property);

            complexTypes.put(complexType.getName(), complexType);
        }

    }

    /**
     * Add jdbc type into schema complex types
     */
    SqlEdmType getAndAddJdbcTypeOrThrowException(JdbcModel.JdbcColumn column) throws ODataException {
        // Any failure from the mapping or from adding the complex type becomes an ODataException
        // naming the column and its type; only the message of the original exception is carried
        // over.
        try {
            // Get edm type
            SqlEdmType sqlEdmType = SqlTypeToEdmMapping.getOrThrowException(column.columnType, column.columnTypeName);

            // Add complex type into schema complex types
            if (sqlEdmType.isComplex()) {
                // Complex column types are registered under their complex type name so the schema
                // can refer to them.
                addComplexType(sqlEdmType.getComplexTypeName(), sqlEdmType);
            }
            return sqlEdmType;
        } catch (Exception e) {
            throw new ODataException("Failed to create edm type for column '" + column.columnName + "' of type '" +
                    column.columnTypeName + "'. Cause: " + e.getMessage());
        }
    }

    /**
     * Get edm type
     */
    SqlEdmType getAndAddJavaTypeOrThrowException(String name, Type type) throws ODataException {
        // Parameterized maps and collections are handled before the general mapping: a Map sends
        // its key and value arguments to the map-entry helper, and a Collection maps its element
        // type recursively under the name plus "_element".
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() instanceof Class) {
            if (Map.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())) {
                return getAndAddJavaTypeForMapEntryOrThrowException(name, ((ParameterizedType) type).getActualTypeArguments()[0],
                        ((ParameterizedType) type).getActualTypeArguments()[1]);
            } else if (Collection.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())) {
                // Example: field "tags" of type List<Map<String,Integer>> recurses with
                // "tags_element", which creates "tags_element_Map_Entry" and returns a type in the
                // map group.
                SqlEdmType sqlEdmType = getAndAddJavaTypeOrThrowException(name + "_element", ((ParameterizedType) type).getActualTypeArguments()[0]);
                // A map element is wrapped in its own "_Map" type, so the example above ends as
                // "tags_element_Map" with an entries property of the entry type.
                if (sqlEdmType.getTypeGroup() == OdataExtendedTypeGroup.map) {
                    sqlEdmType = getAndAddJavaTypeForMapOrThrowException(name + "_element", sqlEdmType);
                }
                // The element's type object is changed in place to mark it as a collection and
                // returned.
                sqlEdmType.setCollection(true);
                return sqlEdmType;
            }
        }
        // Plain classes and any parameterized type that is neither a Map nor a Collection go
        // through JavaTypeToEdmMapping, which falls back to the object type.
        SqlEdmType sqlEdmType = JavaTypeToEdmMapping.get(type);
        // If complex type, add complex type to corresponding list
        if (sqlEdmType.isComplex()) {
            String complexTypeName = sqlEdmType.getComplexTypeName();
            // A class name known to the semantic type cache is replaced by its semantic type name
            // before the complex type is stored.
            SemanticType semanticType = semanticTypeResolver.getSemanticTypeCache().lookupSemanticClass(complexTypeName);
            if (semanticType != null) {
                // Use the semantic type name found by the original class name
                complexTypeName = semanticType.getTypeName();
            }
            addComplexType(complexTypeName, sqlEdmType);
            // The returned name gets '#' for each dot so it matches the cache key used by
            // addComplexType, e.g. "com.x.Foo" becomes "com#x#Foo".
            sqlEdmType.setComplexTypeName(convertTypeNameToEdm(complexTypeName));
        }
        return sqlEdmType;
    }

    /**
     * Finds the parent node in order to return the name of the node along with
     * the parent's name
     *
     * @param node currently visiting node
     * @return the name of the node along with the parent's name
     */
    private String buildNodeNameWithParent(TypeGraph node) {
        // Without a parent, or with a parent that maps to a non-complex type, the plain node name
        // is returned.
        String nodeNameWithParent = node.getName();

        if (node.getParent() != null) {
            // The parent's Java type is mapped only to learn whether it is complex and what its
            // name is.
            SqlEdmType parentEdmType = JavaTypeToEdmMapping.get(node.getParent().getType());

            // ODATA type for parent node
            if (parentEdmType.isComplex()) {
                String complexTypeName = parentEdmType.getComplexTypeName();

                SemanticType complexSemanticType =
                        semanticTypeResolver.getSemanticTypeCache().lookupSemanticClass(complexTypeName);

                if (complexSemanticType != null) {
                    complexTypeName = complexSemanticType.getTypeName();
                }

                // Example: field "address" inside a parent whose semantic type name is "Person"
                // gives "Person_address"; the dots in a class name are kept here.
                nodeNameWithParent = complexTypeName + "_" + nodeNameWithParent;
            }
        }

        return nodeNameWithParent;
    }

    /**
     * Get or create Map entry type and add it into schema
     */
    SqlEdmType getAndAddJavaTypeForMapEntryOrThrowException(String name, Type keyType, Type valueType) throws ODataException {
        // Get or create complex type with (key, value) pairs
        name = name + "_Map_Entry";
        // The key is the given name plus "_Map_Entry"; a cached entry type is reused without
        // mapping the key and value types again.
        CsdlComplexType complexType = this.complexTypes.get(name);
        if (complexType == null) {
            // Create complex type
            complexType = new CsdlComplexType();
            complexType.setName(name);
            if (ODataHelper.withExtendedTypes()) {
                complexType.getAnnotations().add(OdataAnnotations.typeGroup(OdataExtendedTypeGroup.map_entry));
            }

            // Create key property
            SqlEdmType keySqlEdmType = getAndAddJavaTypeOrThrowException(name, keyType);
            CsdlProperty keyProperty = new CsdlProperty();
            keyProperty.setName("key");
            keyProperty.setType(keySqlEdmType.getTypeName(namespace));
            // Keys may never be null, while values may.
            keyProperty.setNullable(false);
            keyProperty.setCollection(keySqlEdmType.isCollection());
            setPropertyAnnotations(keyProperty, keySqlEdmType);
            complexType.getProperties().add(keyProperty);

            // Create value property
            SqlEdmType valueSqlEdmType = getAndAddJavaTypeOrThrowException(name, valueType);
            CsdlProperty valueProperty = new CsdlProperty();
            valueProperty.setName("value");
            valueProperty.setType(valueSqlEdmType.getTypeName(namespace));
            valueProperty.setNullable(true); // nullable value
            valueProperty.setCollection(valueSqlEdmType.isCollection());
            setPropertyAnnotations(valueProperty, valueSqlEdmType);
            complexType.getProperties().add(valueProperty);

            // Put complex type into cache
            this.complexTypes.put(name, complexType);
        }
        // Create EdmType for map entry
        SqlEdmType edmType = new SqlEdmType();
        // The map group is what makes getAndAddJavaTypeOrThrowException wrap collection elements
        // in a "_Map" type, and the type is a collection because it stands for the list of
        // entries.
        edmType.setTypeGroup(OdataExtendedTypeGroup.map);
        edmType.setCollection(true);
        edmType.setComplexTypeName(convertTypeNameToEdm(name));
        return edmType;
    }

    /**
     * Wraps an entry type in a complex type named name plus "_Map" with one "entries" property,
     * creating it only if the cache lacks that name.
     */
    SqlEdmType getAndAddJavaTypeForMapOrThrowException(String name, SqlEdmType entryType) throws ODataException {
        // Get or create complex type with entries
        name = name + "_Map";
        CsdlComplexType complexType = this.complexTypes.get(name);
        if (complexType == null) {
            // Create complex type
            complexType = new CsdlComplexType();
            complexType.setName(name);
            if (ODataHelper.withExtendedTypes()) {
                complexType.getAnnotations().add(OdataAnnotations.typeGroup(OdataExtendedTypeGroup.map));
            }

            // Create property
            CsdlProperty property = new CsdlProperty();
            property.setName("entries");
            property.setType(entryType.getTypeName(namespace));
            property.setNullable(true);
            // The collection flag comes from the entry type, which is true for types returned by
            // the map-entry helper.
            property.setCollection(entryType.isCollection());
            setPropertyAnnotations(property, entryType);

            complexType.getProperties().add(property);

            // Put complex type into cache
            this.complexTypes.put(name, complexType);
        }

        // Create EdmType for map
        SqlEdmType edmType = new SqlEdmType();
        // No type group is set here, unlike the entry type, so the result is not taken for a map
        // element again.
        edmType.setCollection(true);
        edmType.setComplexTypeName(convertTypeNameToEdm(name));
        return edmType;
    }

    /**
     * Creates complex type for a table row with all columns as properties,
     * adds it into schema and returns it
     */
    CsdlComplexType addComplexTypeForTableRow(String complexTypeName, List<JdbcModel.JdbcColumn> forColumns) throws ODataException {
        // The first call for a name wins; a later call with the same name returns the cached type
        // and ignores its column list.
        CsdlComplexType complexType = complexTypes.get(complexTypeName);

        if (complexType != null) {
            return complexType;
        }

        // Create complex type
        complexType = new CsdlComplexType();
        complexType.setName(complexTypeName);
        if (ODataHelper.withExtendedTypes()) {
            complexType.getAnnotations().add(OdataAnnotations.typeGroup(OdataExtendedTypeGroup.row));
        }
        for (JdbcModel.JdbcColumn column : forColumns) {
            // A column whose type cannot be mapped throws here, and since the type is only stored
            // after the loop, no partial row type is cached.
            SqlEdmType sqlEdmType = getAndAddJdbcTypeOrThrowException(column);
            // Create property
            CsdlProperty property = new CsdlProperty();
            property.setName(column.columnName);
            property.setType(sqlEdmType.getTypeName(namespace));
            property.setNullable(column.isNullable);
            property.setCollection(sqlEdmType.isCollection());

            // Set precision and scale only for allowed types
            if (ComplexTypesHelper.isPrecisionAndScaleAllowed(sqlEdmType)) {
                property.setPrecision(column.precision);
                property.setScale(column.scale);
            }

            setPropertyAnnotations(property, sqlEdmType);
            complexType.getProperties().add(property);
        }
        complexTypes.put(complexTypeName, complexType);

        return complexType;
    }

    /**
     * @param type - SqlEdmType to check
     * @return true if precision and scale are allowed to set to the corresponding edm type
     */
    static boolean isPrecisionAndScaleAllowed(SqlEdmType type) {
        // Complex types have no primitive kind, and a switch on a null enum would throw, so the
        // null check returns false for them first.
        if (type.getPrimitiveKind() != null) {
            switch (type.getPrimitiveKind()) {
                // These edm types are allowed to set precision and scale
                case Decimal:
                case DateTimeOffset:
                case Duration:
                case TimeOfDay:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Add type into schema with specified name if not exists and save it
     */
    private void addComplexType(String semanticTypeName, SqlEdmType sqlEdmType) throws ODataException {
        // Return if complex type exists in cache
        if (this.complexTypes.containsKey(convertTypeNameToEdm(semanticTypeName))) {
            // The cache is checked by the '#' form of the name, the same key used when storing
            // below.
            return;
        }

        CsdlComplexType complexType = new CsdlComplexType();
        // name should not have '.' symbols
        complexType.setName(convertTypeNameToEdm(semanticTypeName));

        // if the type is semantic, try to analyze them to get more details
        if (sqlEdmType.getTypeGroup() == OdataExtendedTypeGroup.semantic_type ||
                sqlEdmType.getTypeGroup() == OdataExtendedTypeGroup.java) {
            // Semantic and java group types get their fields analyzed into properties, complex
            // group types are left open, and other groups get neither.
            analyzeComplexType(complexType, semanticTypeName);
        } else if (sqlEdmType.getTypeGroup() == OdataExtendedTypeGroup.complex) {
            // Allow to put any attributes/properties into complex type
            complexType.setOpenType(true);
        }

        // Set open type for complexType 'object' and 'event'
        if (complexType.getName().equals(SqlEdmType.OBJECT_TYPE) || complexType.getName().equals("event")) {
            // These names are made open whatever the type group was.
            complexType.setOpenType(true);
        }
        // Set open type for complexType 'facets(...)'
        if (complexType.getName().toLowerCase().startsWith("facets(")) {
            // The prefix test is case-insensitive because the name is lower-cased first.
            complexType.setOpenType(true);
        }

        // Annotations are taken from the SqlEdmType, or from the object type when the complex name
        // is "object" in any case.
        setComplexTypeAnnotations(complexType, sqlEdmType);
        this.complexTypes.put(convertTypeNameToEdm(semanticTypeName), complexType);
    }

    /**
     * The '#' in the name is turned back into dots to load the class, whose type graph then gives
     * one property per node at level 1; load and analysis failures are only logged, so the caller
     * still stores the type, possibly without properties.
     */
    private void analyzeComplexType(final CsdlComplexType complexType, final String semanticTypeName) throws ODataException {
        try {
            Class<?> complexClazz = semanticTypeResolver.resolveSemanticType(convertTypeNameToJava(semanticTypeName));
            TypeAnalyzer typeAnalyzer = TypeAnalyzerFactory.getInstance().createTypeAnalyzer();
            TypeGraph typeGraph = typeAnalyzer.getTypeGraph(complexClazz);
            // traverse nodes
            typeGraph.traverse(new TypeGraphVisitor() {
                @Override
                public boolean visit(TypeGraph node, int level) throws TypeAnalyzerException {
                    // Other levels are skipped but return true so the traversal goes on; deeper
                    // fields are reached through the recursive mapping of each level-1 field
                    // instead.
                    if (level != 1) {
                        return true;
                    }
                    try {
                        // Prefixing the parent name keeps generated map and element types of
                        // equally named fields in different types apart.
                        SqlEdmType edmType = getAndAddJavaTypeOrThrowException(buildNodeNameWithParent(node), node.getType());

                        // Create property
                        CsdlProperty property = new CsdlProperty();
                        property.setName(node.getName());
                        // Every analyzed property is nullable, whatever the field's Java type.
                        property.setNullable(true);
                        property.setType(edmType.getTypeName(namespace));
                        property.setCollection(edmType.isCollection());
                        setPropertyAnnotations(property, edmType);
                        complexType.getProperties().add(property);
                    } catch (ODataException e) {
                        // A field that fails is logged and left out, and the other fields are
                        // still added.
                        Trace.logError(this, "Failed to create type for field '" + node.getName() + "' in semantic type '" + semanticTypeName + "'. Cause: " + e.getMessage());
                        Trace.logException(this, e, true);
                    }
                    return true;
                }

                @Override
                public void afterChildrenVisit(TypeGraph node, int level) throws TypeAnalyzerException {
                }
            });
        } catch (TypeAnalyzerException e) {
            Trace.logError(this, "Failed to analyze complex type " + semanticTypeName);
            Trace.logException(this, e, true);
        } catch (ClassNotFoundException e) {
            Trace.logError(this, "Failed to resolve and load class for complex type " + semanticTypeName);
            Trace.logException(this, e, true);
        }
    }

    /**
     * Properties of non-complex types and of the sql and map groups get typeGroup and typeName
     * annotations, each only when its value is not null; other complex types get none on the
     * property, as addComplexType annotates their complex type.
     */
    public static void setPropertyAnnotations(CsdlAnnotatable property, SqlEdmType args) {
        if (ODataHelper.withExtendedTypes()) {
            // Annotations only for non-complex, sql and map types
            if (!args.isComplex() || args.getTypeGroup() == OdataExtendedTypeGroup.sql || args.getTypeGroup() == OdataExtendedTypeGroup.map) {
                if (args.getTypeGroup() != null) {
                    property.getAnnotations().add(OdataAnnotations.typeGroup(args.getTypeGroup()));
                }
                if (args.getTypeName() != null) {
                    property.getAnnotations().add(OdataAnnotations.typeName(args.getTypeName()));
                }
            }
        }
    }

    /**
     * The object type, matched case-insensitively, is always labelled as primitive "object"; any
     * other type gets its own group and name when they are not null.
     */
    public static void setComplexTypeAnnotations(CsdlAnnotatable property, SqlEdmType args) {
        if (ODataHelper.withExtendedTypes()) {
            if (SqlEdmType.OBJECT_TYPE.equalsIgnoreCase(args.getComplexTypeName())) {
                // for 'object' complex type add primitive annotations
                property.getAnnotations().add(OdataAnnotations.typeGroup(OdataExtendedTypeGroup.primitive));
                property.getAnnotations().add(OdataAnnotations.typeName(SqlEdmType.OBJECT_TYPE));
            } else {
                if (args.getTypeGroup() != null) {
                    property.getAnnotations().add(OdataAnnotations.typeGroup(args.getTypeGroup()));
                }
                if (args.getTypeName() != null) {
                    property.getAnnotations().add(OdataAnnotations.typeName(args.getTypeName()));
                }
            }
        }
    }

    /**
     * @param typeName complex type name
     * @return type name with '#' instead of dots, required by EDM
     */
    private String convertTypeNameToEdm(String typeName) {
        // The dot is escaped because replaceAll takes a regular expression; "a.b.C" becomes
        // "a#b#C".
        return typeName.replaceAll("\\.", "#");
    }

    /**
     * @param edmTypeName complex type name
     * @return type name with dots instead of '#', required by Java
     */
    private String convertTypeNameToJava(String edmTypeName) {
        // Inverse of convertTypeNameToEdm, e.g. "a#b#C" becomes "a.b.C"; a name that held '#'
        // before conversion does not come back unchanged.
        return edmTypeName.replaceAll("#", ".");
    }

}
