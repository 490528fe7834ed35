package com.alvitra.ds.types;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionInterface;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.dataspace.DataspaceManager;
import org.hsqldb.lib.StringConverter;

import java.util.Objects;

/**
 * The OTHER type (1111): Java objects, held in an OtherTypeWrapper. An OTHER type can name the
 * class of its values (new OtherType("map", Map.class)); a DISTINCT TYPE of OTHER names a semantic
 * type, whose class is resolved when needed. Types of event classes have the EVENT code 1113.
 * <p>
 * With typeSafe on (the dtspace.typesafe property), a value must be of the class of the type.
 */
public class OtherType extends Type {

    /** Whether values are checked against the class of the type. */
    public static boolean typeSafe = true;

    private final String name;
    private Class<?>     internalClass;

    public OtherType() {
        this(1111, "OTHER", Object.class);
    }

    public OtherType(int typeCode) {
        this(typeCode, "OTHER", null);
    }

    public OtherType(String name, Class<?> internalClass) {
        this(internalClass != null && ImmutableEventDatagram.class.isAssignableFrom(internalClass) ? 1113 : 1111,
             name, internalClass);
    }

    private OtherType(int typeCode, String name, Class<?> internalClass) {
        super(1111, typeCode, 0, 0);

        this.name          = name;
        this.internalClass = internalClass;
    }

    /**
     * Returns the name the type was made with.
     */
    public String getName() {
        return name;
    }

    @Override
    public boolean isObjectType() {
        return true;
    }

    @Override
    public int displaySize() {
        return precision > Integer.MAX_VALUE || precision <= 0 ? Integer.MAX_VALUE : (int) precision;
    }

    @Override
    public int getJDBCTypeCode() {
        return java.sql.Types.OTHER;
    }

    @Override
    public String getJDBCClassName() {
        return getJDBCClass().getName();
    }

    @Override
    public Class<?> getJDBCClass() {
        return internalClass == null ? Object.class : internalClass;
    }

    /**
     * Returns the class of the values; for a DISTINCT TYPE of a semantic type the class of the
     * semantic type.
     */
    @Override
    public Class<?> getInternalClass(Session session) {
        if (internalClass == null && userTypeModifier != null) {
            try {
                return resolveInternalClass(session);
            } catch (DataspaceException e) {
                return Object.class;
            }
        }

        return internalClass == null ? Object.class : internalClass;
    }

    public void setInternalClass(Session session, Class<?> internalClass) {
        this.internalClass = internalClass;
    }

    /**
     * Returns the class of the values, loading the class of the semantic type a DISTINCT TYPE
     * names.
     *
     * @throws DataspaceException if the semantic type or its class is not found
     */
    public Class<?> resolveInternalClass(Session session) {
        if (internalClass != null && internalClass != Object.class || userTypeModifier == null) {
            return internalClass == null ? Object.class : internalClass;
        }

        String       typeName     = userTypeModifier.getName().name;
        SemanticType semanticType = DataspaceManager.getContext().getSemanticTypeCache().lookupSemanticType(typeName);

        if (semanticType == null) {
            throw new DataspaceException("Semantic type '" + typeName + "' does not exist.");
        }

        try {
            return ClassUtils.loadClass(semanticType.getClassName(),
                                        DataspaceManager.getContext().getSystemClassLoaderChain());
        } catch (ClassNotFoundException e) {
            throw new DataspaceException("Unable to load class '" + semanticType.getClassName()
                                         + "' of semantic type '" + typeName + "'.", e);
        }
    }

    @Override
    public String getNameString() {
        return userTypeModifier != null ? userTypeModifier.getName().getNameString() : name;
    }

    @Override
    public String getDefinition() {
        return name;
    }

    /**
     * Equal values compare as 0; values of one Comparable class by their order; others by their
     * class names and then their texts.
     */
    @Override
    @SuppressWarnings("unchecked")
    public int compare(Session session, Object a, Object b) {
        if (a == b) {
            return 0;
        }

        if (a == null) {
            return -1;
        }

        if (b == null) {
            return 1;
        }

        a = OtherTypeWrapper.unwrap(a);
        b = OtherTypeWrapper.unwrap(b);

        if (Objects.equals(a, b)) {
            return 0;
        }

        if (a == null || b == null) {
            return a == null ? -1 : 1;
        }

        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return Integer.signum(((Comparable<Object>) a).compareTo(b));
        }

        int i = a.getClass().getName().compareTo(b.getClass().getName());

        if (i == 0) {
            i = String.valueOf(a).compareTo(String.valueOf(b));
        }

        return i == 0 ? -1 : Integer.signum(i);
    }

    /**
     * With typeSafe on, checks that a plain Java value is of the class of the type.
     */
    @Override
    public Object convertToTypeLimits(SessionInterface session, Object a) {
        if (a == null || !typeSafe || a instanceof OtherTypeWrapper || internalClass == null
                || internalClass == Object.class) {
            return a;
        }

        if (!internalClass.isInstance(a)) {
            throw com.alvitra.ds.error.Error.error(3473, a.getClass().getName() + " is not " + internalClass.getName());
        }

        return a;
    }

    /**
     * An OTHER value stays as it is; a text is read as the hexadecimal form of the serialized
     * object; binary data as the serialized object.
     */
    @Override
    public Object convertToType(SessionInterface session, Object a, Type otherType) {
        if (a == null) {
            return null;
        }

        if (otherType.isCharacterType() && a instanceof String) {
            try {
                return new OtherTypeWrapper(StringConverter.hexStringToByteArray((String) a), false);
            } catch (Exception e) {
                throw com.alvitra.ds.error.Error.error(3473, e);
            }
        }

        if (otherType.isBinaryType() && a instanceof BinaryData) {
            return new OtherTypeWrapper(((BinaryData) a).getBytes(), false);
        }

        return convertToDefaultType(session, a);
    }

    @Override
    public Object convertToDefaultType(SessionInterface session, Object a) {
        if (a == null) {
            return null;
        }

        convertToTypeLimits(session, a);

        return OtherTypeWrapper.wrap(a);
    }

    @Override
    public Object convertJavaToSQL(SessionInterface session, Object a) {
        return convertToDefaultType(session, a);
    }

    @Override
    public Object convertSQLToJava(SessionInterface session, Object a) {
        return OtherTypeWrapper.unwrap(a);
    }

    /**
     * Returns the hexadecimal form of the serialized object.
     */
    @Override
    public String convertToString(Object a) {
        if (a == null) {
            return null;
        }

        return StringConverter.byteArrayToHexString(OtherTypeWrapper.wrap(a).getBytes());
    }

    @Override
    public String convertToSQLString(Object a) {
        if (a == null) {
            return "NULL";
        }

        return StringConverter.byteArrayToSQLHexString(OtherTypeWrapper.wrap(a).getBytes());
    }

    @Override
    public boolean canConvertFrom(Type otherType) {
        return otherType.typeCode == 0 || otherType.isObjectType() || otherType.isCharacterType()
               || otherType.isBinaryType();
    }

    @Override
    public Type getAggregateType(Type other) {
        if (other == null || other.typeCode == 0 || other.equals(this)) {
            return this;
        }

        if (other.isObjectType()) {
            return OTHER;
        }

        throw com.alvitra.ds.error.Error.error(5562);
    }

    @Override
    public Type getCombinedType(Session session, Type other, int operation) {
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(name, ((OtherType) other).name)
               && Objects.equals(internalClass, ((OtherType) other).internalClass);
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ Objects.hashCode(name);
    }
}
