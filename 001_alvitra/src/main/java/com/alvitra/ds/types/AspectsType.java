/*
 * Treats an ASPECTS value as an array-like type whose Java form is the Aspects collection. DEFAULT
 * has no schema object and no element type, while the public constructor takes the element type
 * and user type name from an AspectsSchemaObject. Values can arrive as Aspects, Lists, Object
 * arrays, OtherTypeWrapper instances or hex strings of serialized wrappers. The conversion methods
 * unwrap them and rebuild an Aspects. When a schema object exists, each element is converted
 * through its element type and the result is wrapped in an OtherTypeWrapper. Comparison only
 * detects equality, and aggregation and combination with other types throw.
 */
package com.alvitra.ds.types;

import com.alvitra.Trace;
import com.alvitra.cli.ds.collection.Aspects;
import com.alvitra.ds.DataspaceException;
import org.hsqldb.lib.StringConverter;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionInterface;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class AspectsType extends ArrayType {
    public  static final AspectsType   DEFAULT = new AspectsType();
    private final        AspectsSchemaObject aspectsSchemaObject;

    private AspectsType() {
        // DEFAULT passes a null element type; collectionBaseType supplies a plain OtherType in
        // that case.
        super (1123, 1123, null ,0);
        aspectsSchemaObject = null;
    }

    public AspectsType(AspectsSchemaObject aspectsSchemaObject) {
        super(1123, 1123, aspectsSchemaObject.getType(), 0);
        // The user type modifier makes the name methods render ASPECTS(name) instead of the bare
        // ASPECTS.
        this.userTypeModifier = new UserTypeModifier(aspectsSchemaObject.getObjectName(), 42, this);
        this.aspectsSchemaObject = aspectsSchemaObject;
    }

    @Override
    public int displaySize() {
        // Clamped for the same reason as in other types: a long precision must not wrap when cast
        // to int.
        return precision > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) precision;
    }

    @Override
    public int getJDBCTypeCode() {
        return typeCode;
    }

    public String getJDBCClassName() {
        return Aspects.class.getName();
    }

    @Override
    public Class<?> getJDBCClass() {
        return Aspects.class;
    }

    @Override
    public Class<?> getInternalClass(Session session) {
        return Aspects.class;
    }

    @Override
    public String getNameString() {
        // For an object named A this gives ASPECTS(A); without a user type modifier it gives the
        // bare ASPECTS.
        return (userTypeModifier != null) ? "ASPECTS(" + userTypeModifier.getName().getNameString() + ")" : "ASPECTS";
    }

    @Override
    public String getDefinition() {
        return (userTypeModifier != null) ? "ASPECTS(" + userTypeModifier.getName().getNameString() + ")" : "ASPECTS";
    }

    @Override
    public String getFullNameString() {
        return this.getNameString();
    }

    @Override
    public int compare(Session session, Object inputA, Object inputB) {
        // Both sides are unwrapped first, so wrapped and bare values compare alike; the same
        // reference, including two nulls, gives 0, and a single null sorts first.
        inputA = OtherTypeWrapper.unwrap(inputA);
        inputB = OtherTypeWrapper.unwrap(inputB);

        Object a = inputA, b = inputB;
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }

        if (a instanceof Aspects) {
            a = (Aspects) a;
        } else if (a instanceof String) {
            try {
                a = (Aspects) new OtherTypeWrapper(
                        StringConverter.hexStringToByteArray((String) a)).getObject();
            } catch (IOException e) {
                a = inputA;
                Trace.logException(this, e, true);
            }
        }

        if (b instanceof Aspects) {
            b = (Aspects) b;
        } else if (b instanceof String) {
            try {
                b = (Aspects) new OtherTypeWrapper(
                        StringConverter.hexStringToByteArray((String) b)).getObject();
            } catch (IOException e) {
                b = inputB;
                Trace.logException(this, e, true);
            }
        }

        // Anything that is still not an Aspects after decoding raises an incompatible comparison
        // error.
        if (!(a instanceof Aspects)) {
            throw com.alvitra.ds.error.Error.incompatibleComparisonTypesError("Aspects", a);
        }
        if (!(b instanceof Aspects)) {
            throw com.alvitra.ds.error.Error.incompatibleComparisonTypesError("Aspects", b);
        }


        // There is no ordering: equal values give 0 and any unequal pair gives -1, whichever side
        // is larger.
        return Objects.equals(a, b) ? 0 : -1;
    }

    @Override
    public Object convertToTypeLimits(SessionInterface session, Object a) {
        return a;
    }

    @Override
    public Object convertToType(SessionInterface session, Object b, Type type) {
        b = OtherTypeWrapper.unwrap(b);
        // A hex string is decoded into a wrapper and unwrapped; any failure is swallowed and
        // leaves the string, which then fails the List or array check and raises a
        // DataspaceException.
        if (b instanceof String) {
            try {
                b = new OtherTypeWrapper(StringConverter.hexStringToByteArray((String) b), true);
                b = OtherTypeWrapper.unwrap(b);
            } catch (Exception e) {}
        }

        if (b == null) {
            return null;
        }

        Object[] a;
        // A List is copied into a new array, while an Object[] is used as it is.
        if (b instanceof List) {
            a = ((List<?>) b).toArray(new Object[((List<?>) b).size()]);
        } else if (b instanceof Object[]) {
            a = (Object[]) b;
        } else {
            throw new DataspaceException("Cannot convert value " + b + " of type " + type.getDefinition() + " to type " + this.getDefinition() + ".");
        }

        // Without a schema object, elements stay unconverted and a bare Aspects is returned. With
        // one, [x, y] becomes an OtherTypeWrapper around Aspects[convertJavaToSQL(x),
        // convertJavaToSQL(y)] of the element type.
        if (aspectsSchemaObject == null) {
            return new Aspects(Arrays.asList(a));
        } else {
            Aspects newAspects = new Aspects();
            for (Object value : a) {
                newAspects.add(aspectsSchemaObject.getType().convertJavaToSQL(session, value));
            }
            return new OtherTypeWrapper(newAspects);
        }
    }

    @Override
    public boolean canBeAssignedFrom(Type otherType) {
        // A null type or code 0 is always assignable; otherwise the comparison groups must match.
        if (otherType == null) return true;
        if (otherType.typeCode == 0) return true;

        return this.typeComparisonGroup == otherType.typeComparisonGroup;
    }

    @Override
    public Object convertToDefaultType(SessionInterface sessionInterface, Object a) {
        a = OtherTypeWrapper.unwrap(a);

        if (a == null) {
            return a;
        }
        // An Aspects is wrapped directly, a List is first rebuilt into an Aspects, and any other
        // class throws.
        if (a instanceof Aspects) {
            return new OtherTypeWrapper(a);
        }
        if (OtherTypeWrapper.unwrap(a) instanceof List) {
            return new OtherTypeWrapper(new Aspects((List<?>) a));
        }
        throw new DataspaceException(a.getClass() + " cannot be converted to aspects");
    }

    @Override
    public String convertToString(Object a) {
        return this.convertToSQLString(a);
    }

    @Override
    public String convertToSQLString(Object inputA) {
        Object a = OtherTypeWrapper.unwrap(inputA);
        if (a == null) {
            // A null value gives the lowercase word null; a List is formatted by
            // FacetsUtils.aspectsToString, and anything else uses toString.
            return "null";
        }
        return a instanceof List ? FacetsUtils.aspectsToString((List<?>) a) : a.toString();
    }

    @Override
    public boolean canConvertFrom(Type otherType) {
        // Only another AspectsType qualifies, whatever its element type.
        if (otherType instanceof AspectsType) {
            return true;
        }
        return false;
    }


    @Override
    public Type getAggregateType(Type other) {
        throw new DataspaceException("getAggregateType not implemented for aspects.");
    }

    @Override
    public Type getCombinedType(Session session, Type other, int operation) {
        throw new DataspaceException("getCombinedType not implemented for aspects.");
    }

    @Override
    public Object convertSQLToJava(SessionInterface session, Object a) {
        // The Java form is the unwrapped value, whether or not it arrived wrapped.
        return OtherTypeWrapper.unwrap(a);
    }

    @Override
    public Object convertJavaToSQL(SessionInterface session, Object a) {
        if (a == null) {
            return null;
        }
        // Non-null values are unwrapped and then placed in a fresh OtherTypeWrapper.
        return new OtherTypeWrapper(OtherTypeWrapper.unwrap(a));
    }

    @Override
    public String getSQL() {
        return this.getTypeDefinition();
    }

    @Override
    public String getTypeDefinition() {
        return this.getDefinition();
    }

    public AspectsSchemaObject getAspectsSchemaObject() {
        return aspectsSchemaObject;
    }


    @Override
    public boolean isArrayType() {
        return true;
    }

    @Override
    public Type collectionBaseType() {
        // DEFAULT has no schema object, so each call returns a new plain OtherType.
        return aspectsSchemaObject != null ? aspectsSchemaObject.getType() : new OtherType();
    }
}
