/*
 * Describes the OData type chosen for a value: either a primitive kind or a complex type name, an
 * optional collection flag, and a type group with a type name. getTypeName(namespace) turns this
 * into the qualified type string used in the metadata, and resolveFromSemanticType fills in the
 * group and name.
 */
package com.alvitra.omf.odata.v4.server.jdbc;

import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import com.alvitra.repository.types.SemanticType;

public class SqlEdmType {

    /**
     * Name of the complex type used for values whose real type cannot be recognized.
     */
    public static String OBJECT_TYPE = "object";

    private EdmPrimitiveTypeKind primitiveKind;

    /**
     * When true, getTypeName(namespace) returns the collection form of the type name.
     */
    private boolean isCollection;

    /**
     * A non-null name marks the type as complex (see isComplex); it is qualified with the
     * namespace only when no primitive kind is set.
     */
    private String complexTypeName;

    private OdataExtendedTypeGroup typeGroup;

    private String typeName;

    SqlEdmType() {
    }

    SqlEdmType(EdmPrimitiveTypeKind primitiveKind,
               OdataExtendedTypeGroup typeKind,
               String typeName) {
        this.primitiveKind = primitiveKind;
        this.typeGroup = typeKind;
        this.typeName = typeName;
    }

    public EdmPrimitiveTypeKind getPrimitiveKind() {
        return primitiveKind;
    }

    public void setPrimitiveKind(EdmPrimitiveTypeKind primitiveKind) {
        this.primitiveKind = primitiveKind;
    }

    public boolean isCollection() {
        return isCollection;
    }

    public void setCollection(boolean isCollection) {
        this.isCollection = isCollection;
    }

    public String getComplexTypeName() {
        return complexTypeName;
    }

    /**
     * Returns this so the static factories can set the complex name while building the object.
     */
    public SqlEdmType setComplexTypeName(String complexTypeName) {
        this.complexTypeName = complexTypeName;
        return this;
    }

    public boolean isComplex() {
        return complexTypeName != null;
    }

    public OdataExtendedTypeGroup getTypeGroup() {
        return typeGroup;
    }

    public void setTypeGroup(OdataExtendedTypeGroup typeGroup) {
        this.typeGroup = typeGroup;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /**
     * With a semantic type, the group comes from its ancestor type name in lower case, e.g.
     * "Primitive" becomes OdataExtendedTypeGroup.primitive; a name with no matching constant keeps
     * semantic_type. Without one, the Java class name is used with the java group.
     */
    public void resolveFromSemanticType(SemanticType semanticType, String className) {
        if (semanticType != null) {
            this.setTypeName(semanticType.getTypeName());
            OdataExtendedTypeGroup typeKind = OdataExtendedTypeGroup.semantic_type;
            try {
                typeKind = OdataExtendedTypeGroup.valueOf(semanticType.getAncestorType().toLowerCase());
            } catch (Exception exc) {} // Ignore error
            this.setTypeGroup(typeKind);
        } else {
            this.setTypeName(className);
            this.setTypeGroup(OdataExtendedTypeGroup.java);
        }
    }

    public String getTypeName(String namespace) {
        // A primitive kind wins over a complex name: for namespace "ns" and no primitive kind, the
        // complex name "object" gives "ns.object", which is then wrapped as a collection name when
        // isCollection is set.
        String resultTypeName  = primitiveKind != null ?
                primitiveKind.getFullQualifiedName().getFullQualifiedNameAsString() :
                namespace + "." + complexTypeName;
        resultTypeName = ODataHelper.getCollectionTypeName(resultTypeName, isCollection);
        return resultTypeName;
    }

    public static SqlEdmType object() {
        // The generic "object" type has no primitive kind, so getTypeName(namespace) resolves it
        // to the complex type of that name in the given namespace.
        return new SqlEdmType(null, OdataExtendedTypeGroup.primitive, SqlEdmType.OBJECT_TYPE).setComplexTypeName(SqlEdmType.OBJECT_TYPE);
    }

    public static SqlEdmType event() {
        return new SqlEdmType(null, OdataExtendedTypeGroup.primitive, "event").setComplexTypeName("event");
    }

    @Override
    public SqlEdmType clone() {
        SqlEdmType type = new SqlEdmType();
        type.primitiveKind = primitiveKind;
        type.isCollection = isCollection;
        type.complexTypeName = complexTypeName;
        type.typeGroup = typeGroup;
        type.typeName = typeName;
        return type;
    }
}
