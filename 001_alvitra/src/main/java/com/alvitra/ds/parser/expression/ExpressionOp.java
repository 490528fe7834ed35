/*
 * Builds and evaluates expression nodes for CAST, CASE WHEN with its nested ALTERNATIVE pairs,
 * one-based array indexing, zone modifiers and reflective method calls, keeping every operand in
 * the inherited nodes array. resolveTypes resolves each non-null child first, then sets this
 * node's dataType by opType and types any unresolved parameters; getValue relies on those types,
 * so resolution has to run before evaluation. A method call is matched at run time by name and by
 * whether its arguments convert to the parameters, through invokeMethod, convertArguments and
 * convertArgument. Its result is pushed to the registered ReferenceExpression nodes before it is
 * returned, and getSQL, getOperationName and describeJson render the same opTypes back out.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.IntervalSecondData;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.TimeData;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Operations that are neither arithmetic nor logical: CAST, CASE WHEN with its alternatives,
 * array element access, AT LOCAL / AT TIME ZONE, and the call of a Java method on the value
 * of another expression (parent.method(args)), which the dataspace uses for snapshot tables and
 * other objects. A method call passes its value on to the ReferenceExpression nodes that refer
 * to it.
 */
public class ExpressionOp extends Expression {

    /**
     * Used only by METHOD_CALL nodes; while it is null, resolveMethodType falls back to a plain
     * OTHER type.
     */
    private String methodName;

    /**
     * Created lazily by addReferenceExpression and stays null when nothing refers to the call, in
     * which case getValue skips the push.
     */
    private List<ReferenceExpression> references;

    /**
     * CASE WHEN (condition, ALTERNATIVE(then, else)), ALTERNATIVE(then, else), array access
     * (array, index), and datetime AT LOCAL (datetime, null) or AT TIME ZONE (datetime, zone).
     */
    public ExpressionOp(int type, Expression left, Expression right) {

        super(type);

        // right is null for AT LOCAL; resolveTypes skips null children, and changeZone and getSQL
        // read a null nodes[1] as the session zone.
        nodes = new Expression[]{ left, right };
    }

    /**
     * CAST of the expression to the type.
     */
    public ExpressionOp(Expression e, Type type) {

        super(OpTypes.CAST);

        nodes    = new Expression[]{ e };
        // The target type is fixed here, so resolveTypes only checks that the source converts to
        // it and never recomputes it.
        dataType = type;
    }

    /**
     * The call of a method on the value of parent; the name is set with setMethodName.
     */
    public ExpressionOp(Expression parent, List<Expression> arguments) {

        super(OpTypes.METHOD_CALL);

        // nodes[0] is the receiver and the arguments follow from index 1, so a call with two
        // arguments has three nodes; getParameters, invoke, getSQL and describeJson all depend on
        // this layout.
        nodes    = new Expression[arguments.size() + 1];
        nodes[0] = parent;

        for (int i = 0; i < arguments.size(); i++) {
            nodes[i + 1] = arguments.get(i);
        }
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * The arguments of a method call.
     */
    public List<Expression> getParameters() {
        // Copies the argument part of nodes into a new list, so the caller can change the list
        // without touching the node; a call with no arguments gives an empty list.
        return new ArrayList<Expression>(Arrays.asList(nodes).subList(1,
                nodes.length));
    }

    /**
     * Registers an expression that is given the value of this call whenever it is evaluated.
     */
    public void addReferenceExpression(ReferenceExpression expression) {

        if (references == null) {
            references = new ArrayList<ReferenceExpression>();
        }

        references.add(expression);
    }

    //------------------------------------------------------------------------------------------------------------------
    // resolution
    //------------------------------------------------------------------------------------------------------------------

    public void resolveTypes(Session session, Expression parent) {

        // Children are resolved first because every case below reads their dataType.
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                nodes[i].resolveTypes(session, this);
            }
        }

        switch (opType) {

            case OpTypes.CAST : {
                // An unresolved parameter simply takes the target type; otherwise a known source
                // type the target cannot convert from is rejected, unless it is an object type
                // whose real value is only known at run time.
                if (nodes[0].isUnresolvedParam()) {
                    nodes[0].dataType = dataType;
                } else if (nodes[0].dataType != null
                           && !dataType.canConvertFrom(nodes[0].dataType)
                           && !nodes[0].dataType.isObjectType()) {
                    throw com.alvitra.ds.error.Error.error(5561);
                }

                break;
            }
            case OpTypes.ALTERNATIVE : {
                // aggregateType merges the THEN and ELSE types into one, which also becomes the
                // type of either branch that is an unresolved parameter.
                Type type = aggregateType(nodes[0].dataType,
                                          nodes[1].dataType);

                for (int i = 0; i < 2; i++) {
                    if (nodes[i].isUnresolvedParam()) {
                        nodes[i].dataType = type;
                    }
                }

                dataType = type;

                break;
            }
            case OpTypes.CASEWHEN : {
                if (nodes[0].isUnresolvedParam()) {
                    // A bare parameter used as the condition has to be boolean.
                    nodes[0].dataType = Type.SQL_BOOLEAN;
                }

                // nodes[1] is the ALTERNATIVE already typed during child resolution above, so its
                // merged type is the CASE type; null means neither branch gave a type.
                dataType = nodes[1].dataType;

                if (dataType == null) {
                    throw com.alvitra.ds.error.Error.error(5567);
                }

                // A CASE nested in a THEN or ELSE branch has an ALTERNATIVE parent, so it leaves
                // the result type to be set by the outermost CASE.
                if (parent == null || parent.opType != OpTypes.ALTERNATIVE) {

                    // the outermost CASE gives the common type to all its results
                    setResultType(dataType);
                }

                break;
            }
            case OpTypes.ARRAY_ACCESS : {
                Type arrayType = nodes[0].dataType;

                if (nodes[1].isUnresolvedParam()) {
                    // An unresolved index parameter is taken as an integer.
                    nodes[1].dataType = Type.SQL_INTEGER;
                }

                if (arrayType == null) {
                    throw com.alvitra.ds.error.Error.error(5567);
                }

                // an object, such as a field of an event, is indexed as what it holds at run time
                if (arrayType.isObjectType()) {
                    dataType = arrayType;

                    break;
                }

                if (!arrayType.isArrayType()) {
                    throw com.alvitra.ds.error.Error.error(5563);
                }

                // For a real array type the result is the element type; for example, an array of
                // INTEGER gives INTEGER.
                dataType = arrayType.collectionBaseType();

                break;
            }
            case OpTypes.ZONE_MODIFIER : {
                Type type = nodes[0].dataType;

                // A zone given as a parameter is typed as VARCHAR, so at run time it is read as
                // zone id text.
                if (nodes[1] != null && nodes[1].isUnresolvedParam()) {
                    nodes[1].dataType = Type.SQL_VARCHAR;
                }

                // Only datetime types are accepted, and type code 91 is rejected as well.
                if (type == null || !type.isDateTimeType() || type.typeCode == 91) {
                    throw com.alvitra.ds.error.Error.error(5563);
                }

                // Type codes 92 and 94 become TIME WITH TIME ZONE; every other accepted type
                // becomes TIMESTAMP WITH TIME ZONE.
                dataType = type.typeCode == 92 || type.typeCode == 94
                           ? (Type) Type.SQL_TIME_WITH_TIME_ZONE
                           : Type.SQL_TIMESTAMP_WITH_TIME_ZONE;

                break;
            }
            case OpTypes.METHOD_CALL : {
                // A dataType already set before resolution is kept; otherwise it is found by
                // reflection on the receiver's class.
                if (dataType == null) {
                    dataType = resolveMethodType(session);
                }

                break;
            }
            default :
                break;
        }
    }

    /**
     * Gives the CASE result type to the result nodes of nested alternatives.
     */
    private void setResultType(Type type) {

        // nodes[1] of a CASEWHEN is its ALTERNATIVE. Both the ALTERNATIVE and any CASE sitting
        // directly in its THEN or ELSE slot get the type, and the recursion walks a chain such as
        // CASE WHEN a THEN 1 WHEN b THEN 2 ELSE 3, where each later WHEN is a nested CASE in the
        // ELSE slot.
        Expression alternative = nodes[1];

        alternative.dataType = type;

        for (int i = 0; i < 2; i++) {
            Expression e = alternative.nodes[i];

            if (e instanceof ExpressionOp && e.opType == OpTypes.CASEWHEN) {
                e.dataType = type;

                ((ExpressionOp) e).setResultType(type);
            }
        }
    }

    /**
     * The SQL type of the return type of the method, looked up on the declared class of the
     * parent; OTHER when it is not known.
     */
    private Type resolveMethodType(Session session) {

        // If the parent type or the method name is missing, or the class is unknown or Object, the
        // result is a plain OTHER type.
        Type parentType = nodes[0].dataType;

        if (parentType != null && methodName != null) {
            Class<?> cls = parentType.getInternalClass(session);

            if (cls != null && cls != Object.class) {
                // The first public method that has the name and either the same parameter count as
                // the arguments or varargs decides the type; among several overloads that fit, the
                // first in getMethods order wins.
                for (Method m : cls.getMethods()) {
                    if (m.getName().equals(methodName)
                            && (m.getParameterCount() == nodes.length - 1
                                || m.isVarArgs())) {
                        Type type = Types.getParameterSQLType(session,
                                                              m.getReturnType());

                        // A return class with no SQL mapping is kept as an OTHER type named after
                        // the class; for example, a method returning a List gives an OTHER named
                        // List.
                        return type == null ? new OtherType(m.getReturnType().getSimpleName(),
                                                            m.getReturnType())
                                            : type;
                    }
                }
            }
        }

        return new OtherType();
    }

    //------------------------------------------------------------------------------------------------------------------
    // evaluation
    //------------------------------------------------------------------------------------------------------------------

    public Object getValue(Session session) {

        switch (opType) {

            case OpTypes.CAST : {
                Object value = nodes[0].getValue(session);

                if (value == null) {
                    return null;
                }

                // With an unknown source type, or the same type as the target, the value is only
                // normalised to the target's default Java form; otherwise it is converted from the
                // declared source type.
                if (nodes[0].dataType == null || nodes[0].dataType == dataType) {
                    return dataType.convertToDefaultType(session, value);
                }

                return dataType.convertToType(session, value,
                                              nodes[0].dataType);
            }
            case OpTypes.CASEWHEN : {
                Expression alternative = nodes[1];
                // Only the chosen branch is evaluated, and the CASE type is passed along as the
                // wanted type; a nested CASE in that branch repeats the choice.
                Expression result      = nodes[0].testCondition(session)
                                         ? alternative.nodes[0]
                                         : alternative.nodes[1];

                return result.getValue(session, dataType);
            }
            case OpTypes.ALTERNATIVE :
                // An ALTERNATIVE is read only through its CASEWHEN parent and is never evaluated
                // on its own.
                throw com.alvitra.ds.error.Error.runtimeError(201,
                        "ExpressionOp");

            case OpTypes.ARRAY_ACCESS : {
                // The value is unwrapped from OtherTypeWrapper so that a List or Java array held
                // as an object can be indexed.
                Object array = OtherTypeWrapper.unwrap(nodes[0].getValue(session));
                Object index = nodes[1].getValue(session);

                if (array == null || index == null) {
                    return null;
                }

                // Indexes start at 1: index 1 reads element 0, while index 0, or index 3 on a
                // two-element array, raises error 3420.
                int i = ((Number) index).intValue() - 1;

                // Lists are handled first; anything else is read through java.lang.reflect.Array,
                // which also covers primitive arrays.
                if (array instanceof List) {
                    List<?> list = (List<?>) array;

                    if (i < 0 || i >= list.size()) {
                        throw com.alvitra.ds.error.Error.error(3420);
                    }

                    return list.get(i);
                }

                if (i < 0 || i >= Array.getLength(array)) {
                    throw com.alvitra.ds.error.Error.error(3420);
                }

                return Array.get(array, i);
            }
            case OpTypes.ZONE_MODIFIER :
                return changeZone(session);

            case OpTypes.METHOD_CALL : {
                // The call runs once per evaluation and each reference is given that latest
                // result, so references read the value of the most recent call.
                Object value = invoke(session);

                if (references != null) {
                    for (ReferenceExpression reference : references) {
                        reference.setValue(value);
                    }
                }

                return value;
            }
            default :
                throw com.alvitra.ds.error.Error.runtimeError(201,
                        "ExpressionOp");
        }
    }

    /**
     * The datetime with time zone at the same instant in the session time zone (AT LOCAL) or in
     * the given zone: an interval of hours and minutes or a zone id such as 'Europe/Paris'.
     */
    private Object changeZone(Session session) {

        // Only the stored zone offset is replaced; the instant itself stays the same.
        Object value = nodes[0].getValue(session);

        if (value == null) {
            return null;
        }

        // A source type other than the result type is first converted to the result type, so the
        // casts at the end see a with-zone time or timestamp.
        if (nodes[0].dataType.typeCode != dataType.typeCode) {
            value = dataType.convertToType(session, value, nodes[0].dataType);
        }

        int zone;

        if (nodes[1] == null) {
            // AT LOCAL takes the session's offset in seconds.
            zone = session.getZoneSeconds();
        } else {
            Object target = nodes[1].getValue(session);

            if (target == null) {
                return null;
            }

            if (target instanceof IntervalSecondData) {
                // An interval gives the offset directly in seconds; for example, two hours gives
                // 7200.
                zone = (int) ((IntervalSecondData) target).getSeconds();
            } else {
                // The offset of a zone id depends on the instant because of daylight saving rules.
                // A timestamp uses its own instant, while a time, having no date, uses the current
                // clock.
                long millis = value instanceof TimestampData ? ((TimestampData) value).getMilliseconds()
                                                             : System.currentTimeMillis();

                try {
                    // ZoneId.of throws for an unknown or malformed id, and that is reported as
                    // error 3416 with the given text.
                    zone = ZoneId.of(target.toString().trim()).getRules().getOffset(
                        Instant.ofEpochMilli(millis)).getTotalSeconds();
                } catch (RuntimeException e) {
                    throw com.alvitra.ds.error.Error.error(3416, target.toString());
                }
            }
        }

        if (value instanceof TimeData) {
            TimeData time = (TimeData) value;

            // Seconds and nanos are kept and only the offset is replaced.
            return new TimeData(time.getSeconds(), time.getNanos(), zone);
        }

        TimestampData timestamp = (TimestampData) value;

        return new TimestampData(timestamp.getMilliseconds(), timestamp.getNanos(),
                                 zone);
    }

    /**
     * Calls the method on the value of the parent, or the static method when the parent is a
     * class.
     */
    private Object invoke(Session session) {

        // The receiver is unwrapped so that reflection sees the real Java object.
        Object target = OtherTypeWrapper.unwrap(nodes[0].getValue(session));

        if (target == null) {
            throw new DataspaceException("Method '" + methodName
                                         + "' is called on a null value.");
        }

        Object[] args = new Object[nodes.length - 1];

        for (int i = 0; i < args.length; i++) {
            args[i] = OtherTypeWrapper.unwrap(nodes[i + 1].getValue(session));
        }

        // A static call needs the receiver value to be a Class, to come from an ExpressionColumn,
        // and that node's canBeStaticCall to equal 1. Otherwise a Class value is itself the
        // receiver, and the methods of Class are searched instead.
        boolean  isStatic = target instanceof Class && nodes[0] instanceof ExpressionColumn
                            && nodes[0].canBeStaticCall == 1;
        Class<?> cls      = isStatic ? (Class<?>) target
                                     : target.getClass();
        // A null target makes invokeMethod consider static methods only.
        Object   result   = invokeMethod(isStatic ? null
                                                  : target, cls, methodName, args);

        // A result whose SQL type is not an object type is normalised to that type's default Java
        // form; object types keep the raw Java value.
        if (result != null && dataType != null && !dataType.isObjectType()) {
            result = dataType.convertToDefaultType(session, result);
        }

        return result;
    }

    /**
     * Calls the public method of the class whose name is given and whose parameters accept the
     * arguments; numbers are converted to the parameter types and trailing arguments are packed
     * into the array of a varargs method.
     */
    static Object invokeMethod(Object target, Class<?> cls, String name,
                               Object[] args) {

        // Methods are tried in getMethods order, and the first whose parameters accept the
        // converted arguments is called; a method with the right name but unfitting parameters is
        // skipped, not treated as an error.
        Method match = null;
        Object[] callArgs = null;

        for (Method method : cls.getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }

            if (target == null && !Modifier.isStatic(method.getModifiers())) {
                continue;
            }

            Object[] converted = convertArguments(method, args);

            if (converted != null) {
                match    = method;
                callArgs = converted;

                break;
            }
        }

        // When no method fits, the message gives the name, the argument count and the class.
        if (match == null) {
            throw new DataspaceException("Method '" + name + "' with "
                                         + args.length
                                         + " arguments not found in class "
                                         + cls.getName() + ".");
        }

        try {
            return match.invoke(target, callArgs);
        } catch (InvocationTargetException e) {
            // An exception thrown inside the called method arrives wrapped. A DataspaceException
            // is rethrown as is, so its own message reaches the caller, and any other cause is
            // wrapped once.
            Throwable cause = e.getTargetException();

            if (cause instanceof DataspaceException) {
                throw (DataspaceException) cause;
            }

            throw new DataspaceException(cause);
        } catch (IllegalAccessException e) {
            throw new DataspaceException(e);
        }
    }

    /**
     * The arguments converted for the method, or null when they do not fit its parameters.
     */
    private static Object[] convertArguments(Method method, Object[] args) {

        Class<?>[] params = method.getParameterTypes();

        if (method.isVarArgs()) {
            // A varargs method needs at least its fixed parameters; for example, (String,
            // Object...) needs one argument or more.
            int fixed = params.length - 1;

            if (args.length < fixed) {
                return null;
            }

            // When the count matches exactly, the last argument may already be the array itself,
            // such as an Object[] or a Collection, so a direct match is tried before packing.
            if (args.length == params.length) {
                Object[] direct = convertFixed(params, args, params.length);

                if (direct != null) {
                    return direct;
                }
            }

            // Otherwise the trailing arguments are converted to the component type and packed; for
            // example, ("a", 1, 2) for (String, int...) becomes ["a", int[]{1, 2}].
            Object[] result = convertFixed(params, args, fixed);

            if (result == null) {
                return null;
            }

            Class<?> component = params[fixed].getComponentType();
            Object   array     = Array.newInstance(component, args.length - fixed);

            for (int i = fixed; i < args.length; i++) {
                Object value = convertArgument(component, args[i]);

                if (value == NO_MATCH) {
                    return null;
                }

                Array.set(array, i - fixed, value);
            }

            // copyOf extends the fixed part to params.length, leaving the last slot free for the
            // packed array.
            Object[] all = Arrays.copyOf(result, params.length);

            all[fixed] = array;

            return all;
        }

        // A method without varargs needs an exact argument count.
        if (params.length != args.length) {
            return null;
        }

        return convertFixed(params, args, params.length);
    }

    private static Object[] convertFixed(Class<?>[] params, Object[] args,
                                         int count) {

        // Converts the first count arguments in order; any single argument that does not fit
        // rejects the whole method with null.
        Object[] result = new Object[count];

        for (int i = 0; i < count; i++) {
            Object value = convertArgument(params[i], args[i]);

            if (value == NO_MATCH) {
                return null;
            }

            result[i] = value;
        }

        return result;
    }

    /**
     * Marks a failed conversion, since null is itself a valid converted argument.
     */
    private static final Object NO_MATCH = new Object();

    private static Object convertArgument(Class<?> type, Object value) {

        if (value == null) {
            // A null fits any reference parameter but no primitive one.
            return type.isPrimitive() ? NO_MATCH
                                      : null;
        }

        Class<?> boxed = box(type);

        // Primitive parameters are compared through their wrapper classes, so an Integer fits an
        // int parameter as it is.
        if (boxed.isInstance(value)) {
            return value;
        }

        // Any Number is converted to the numeric parameter through the matching Number method; for
        // example, a Long 5 for an int parameter becomes Integer 5. Numeric classes not listed
        // here fall through.
        if (value instanceof Number && Number.class.isAssignableFrom(boxed)) {
            Number n = (Number) value;

            if (boxed == Integer.class) {
                return Integer.valueOf(n.intValue());
            }

            if (boxed == Long.class) {
                return Long.valueOf(n.longValue());
            }

            if (boxed == Double.class) {
                return Double.valueOf(n.doubleValue());
            }

            if (boxed == Float.class) {
                return Float.valueOf(n.floatValue());
            }

            if (boxed == Short.class) {
                return Short.valueOf(n.shortValue());
            }

            if (boxed == Byte.class) {
                return Byte.valueOf(n.byteValue());
            }

            if (boxed == BigDecimal.class) {
                // The BigDecimal is built from the number's text, so a Double 0.1 becomes exactly
                // 0.1 rather than its binary expansion.
                return new BigDecimal(n.toString());
            }
        }

        if (type.isArray() && value instanceof Object[]) {
            Object[] source = (Object[]) value;
            // An Object[] is rebuilt element by element as an array of the parameter's component
            // type, which may be primitive; a single element that does not fit fails the whole
            // argument.
            Object   array  = Array.newInstance(type.getComponentType(),
                                                source.length);

            for (int i = 0; i < source.length; i++) {
                Object element = convertArgument(type.getComponentType(),
                                                 source[i]);

                if (element == NO_MATCH) {
                    return NO_MATCH;
                }

                Array.set(array, i, element);
            }

            return array;
        }

        if (type.isArray() && value instanceof Collection) {
            // A Collection is first turned into an Object[] and then converted as above.
            return convertArgument(type, ((Collection<?>) value).toArray());
        }

        // Any CharSequence fits a String parameter through toString.
        if (type == String.class && value instanceof CharSequence) {
            return value.toString();
        }

        return NO_MATCH;
    }

    /**
     * Seven primitive classes are tested; the final fallback returns Character, which covers char.
     */
    private static Class<?> box(Class<?> type) {

        if (!type.isPrimitive()) {
            return type;
        }

        if (type == int.class) {
            return Integer.class;
        }

        if (type == long.class) {
            return Long.class;
        }

        if (type == double.class) {
            return Double.class;
        }

        if (type == boolean.class) {
            return Boolean.class;
        }

        if (type == float.class) {
            return Float.class;
        }

        if (type == short.class) {
            return Short.class;
        }

        if (type == byte.class) {
            return Byte.class;
        }

        return Character.class;
    }

    //------------------------------------------------------------------------------------------------------------------
    // SQL and descriptions
    //------------------------------------------------------------------------------------------------------------------

    public String getSQL() {

        StringBuilder sb = new StringBuilder(64);

        switch (opType) {

            case OpTypes.CAST :
                sb.append("CAST(").append(nodes[0].getSQL()).append(" AS ");
                // getTypeDefinition renders the target type as SQL.
                sb.append(dataType.getTypeDefinition()).append(')');

                return sb.toString();

            case OpTypes.CASEWHEN : {
                sb.append("CASE");

                Expression e = this;

                // the ELSE of a CASE can be another CASE WHEN, written as one more WHEN
                while (e instanceof ExpressionOp && e.opType == OpTypes.CASEWHEN) {
                    // Each step writes one WHEN and THEN from the condition and the THEN slot of
                    // the ALTERNATIVE, then moves on to its ELSE slot; a CASE whose ELSE is
                    // another CASE prints as CASE WHEN a THEN 1 WHEN b THEN 2 ELSE 3 END.
                    sb.append(" WHEN ").append(e.nodes[0].getSQL());
                    sb.append(" THEN ").append(e.nodes[1].nodes[0].getSQL());

                    e = e.nodes[1].nodes[1];
                }

                // An ELSE that is a VALUE node holding null is left out, since a CASE without ELSE
                // yields null anyway.
                if (e.opType != OpTypes.VALUE || e.valueData != null) {
                    sb.append(" ELSE ").append(e.getSQL());
                }

                return sb.append(" END").toString();
            }
            case OpTypes.ALTERNATIVE :
                // The two branches are written separated by a comma.
                sb.append(nodes[0].getSQL()).append(',');
                sb.append(nodes[1].getSQL());

                return sb.toString();

            case OpTypes.ARRAY_ACCESS :
                sb.append(getContextSQL(nodes[0])).append('[');
                sb.append(nodes[1].getSQL()).append(']');

                return sb.toString();

            case OpTypes.ZONE_MODIFIER :
                sb.append(getContextSQL(nodes[0]));

                if (nodes[1] == null) {
                    return sb.append(" AT LOCAL").toString();
                }

                return sb.append(" AT TIME ZONE ").append(getContextSQL(nodes[1])).toString();

            case OpTypes.METHOD_CALL :
                sb.append(getContextSQL(nodes[0])).append('.');
                sb.append(methodName).append('(');

                // The arguments start at nodes[1] and are joined by commas without spaces.
                for (int i = 1; i < nodes.length; i++) {
                    if (i > 1) {
                        sb.append(',');
                    }

                    sb.append(nodes[i].getSQL());
                }

                sb.append(')');

                return sb.toString();

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201,
                        "ExpressionOp");
        }
    }

    /**
     * A method call's name includes its method name; any other opType defers to the superclass.
     */
    String getOperationName() {

        switch (opType) {

            case OpTypes.CAST :
                return "CAST";

            case OpTypes.CASEWHEN :
                return "CASEWHEN";

            case OpTypes.ALTERNATIVE :
                return "ALTERNATIVE";

            case OpTypes.ARRAY_ACCESS :
                return "ARRAY ACCESS";

            case OpTypes.ZONE_MODIFIER :
                return "ZONE MODIFIER";

            case OpTypes.METHOD_CALL :
                return "METHOD " + methodName;

            default :
                return super.getOperationName();
        }
    }

    public Map<String, Object> describeJson(Session session) {

        // Of the operations other than a method call, only CAST adds to the inherited description,
        // with the name of the target type.
        if (opType != OpTypes.METHOD_CALL) {
            Map<String, Object> result = super.describeJson(session);

            if (opType == OpTypes.CAST) {
                result.put("type", dataType.getNameString());
            }

            return result;
        }

        // A method call is described with its own keys in insertion order: opType, method, the
        // receiver under object, and args as the list of argument descriptions.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        List<Object>        args   = new ArrayList<Object>();

        result.put("opType", "METHOD CALL");
        result.put("method", methodName);
        result.put("object", nodes[0].describeJson(session));

        for (int i = 1; i < nodes.length; i++) {
            args.add(nodes[i].describeJson(session));
        }

        result.put("args", args);

        return result;
    }
}
