/*
 * Holds the functions that mapper expressions can call, and implements some of them. The static
 * initializer fills two name-keyed registries. One holds the aggregates count, min, max, sum and
 * avg plus query, which are all computed here. The other holds a long list of names that are each
 * bound to a DataspaceFunction. lookupFunction returns a shared instance. A FunctionExpression
 * then calls its parse to read argument expressions into the expression's params, and later calls
 * invoke, which reads the evaluated values back from parent.params. Numeric work goes through the
 * NumberHelper that NumberHelper.getComparator returns for the argument's type. Query results are
 * reshaped by processRowSet.
 */
package com.alvitra.omf.mapper.parser;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.omf.mapper.SemanticMapperException;
import com.alvitra.sdo.excp.ValidationException;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowSet;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Function {
    /**
     * Locally implemented functions, keyed by lowercase name. The shown code writes to this map
     * only during class initialization.
     */
    static Map<String, Function> builtinFunctions = new HashMap<String, Function>();
    /**
     * Names bound to DataspaceFunction instances. Most keys are lowercase; toString and toDecimal
     * are stored with mixed case.
     */
    static Map<String, Function> dataspaceFunctions = new HashMap<String, Function>();
    static {
        builtinFunctions.put("count", new Function() {
            @Override
            void parse(Parser parser, SemanticMapperContext ctx, FunctionExpression parent) throws ValidationException {
                // Reads exactly one parenthesised argument expression. At invoke time its
                // evaluated value is parent.params.get(0).
                parser.readToken(TokenType.OPEN_BRACKET);
                parent.addExpr(parser.readExpression(ctx));
                parser.readToken(TokenType.CLOSE_BRACKET);
            }

            @Override
            Object invoke(SemanticMapperContext ctx, FunctionExpression parent) {
                // Checked in the order Collection, Map, array. A 3-element List gives 3, and an
                // int[5] gives 5 because Array.getLength also handles primitive arrays.
                if (parent.params.get(0) instanceof Collection) {
                    return ((Collection<?>)parent.params.get(0)).size();
                }
                if (parent.params.get(0) instanceof Map) {
                    return ((Map<?, ?>)parent.params.get(0)).size();
                }
                if (parent.params.get(0) != null && parent.params.get(0).getClass().isArray()) {
                    return Array.getLength(parent.params.get(0));
                }
                // Any other value, including null or a String, yields -1 instead of raising an
                // error.
                return -1;
            }
            
            @Override
            public String toString() {
                return "count()";
            }
        });
        builtinFunctions.put("min", new Function() {
            @Override
            void parse(Parser parser, SemanticMapperContext ctx, FunctionExpression parent) throws ValidationException {
                // Same single-argument form as count.
                parser.readToken(TokenType.OPEN_BRACKET);
                parent.addExpr(parser.readExpression(ctx));
                parser.readToken(TokenType.CLOSE_BRACKET);
            }

            @SuppressWarnings({ "rawtypes", "unchecked" })
            @Override
            Object invoke(SemanticMapperContext ctx, FunctionExpression parent) throws SemanticMapperException {
                if (parent.params.get(0) instanceof Collection) {
                    // An empty collection is reported through ctx.raiseError before the helper is
                    // looked up.
                    if (((Collection<?>)parent.params.get(0)).size() == 0) {
                        ctx.raiseError("Empty collection is passed into MIN function.");
                    }
                    // The helper is chosen from a type reached through the collection class's
                    // first type variable, not from the runtime types of the elements.
                    NumberHelper comparator = NumberHelper.getComparator(ctx, parent.params.get(0).getClass().getTypeParameters()[0].getGenericDeclaration());
                    Iterator iter = ((Collection)parent.params.get(0)).iterator();
                    Object min = null;
                    // The first element seeds min, and a later element replaces it only when it
                    // compares strictly lower. For [3, 1, 2]: min is 3, then 1, and 2 leaves it at
                    // 1. Equal elements keep the earlier one.
                    while (iter.hasNext()) {
                        Object next = iter.next();
                        if (min == null) {
                            min = next;
                            continue ;
                        }
                        if (comparator.compare(next, min) < 0) {
                            min = next;
                        }
                    }
                    return min;
                }
                // The null check comes first because getClass would fail on a null argument.
                if (parent.params.get(0) != null && parent.params.get(0).getClass().isArray()) {
                    if (Array.getLength(parent.params.get(0)) == 0) {
                        ctx.raiseError("Empty array is passed into MIN function.");
                    }
                    // For a primitive array such as int[], the component type is int.class, and
                    // Array.get boxes each element before the comparison.
                    NumberHelper comparator = NumberHelper.getComparator(ctx, parent.params.get(0).getClass().getComponentType());
                    Object min = null;
                    for (int i = 0; i < Array.getLength(parent.params.get(0)); i++) {
                        // Each element is cast to Comparable, so the array's elements must
                        // implement it.
                        Comparable next = (Comparable)Array.get(parent.params.get(0), i);
                        if (min == null) {
                            min = next;
                        } else if (comparator.compare(next, min) < 0) {
                            min = next;
                        }
                    }
                    return min;
                }
                // Reached for null and for any value that is neither a Collection nor an array.
                ctx.raiseError("Unsupported argument is passed to MIN function.");
                return null;
            }
            
            @Override
            public String toString() {
                return "min()";
            }
        });
        builtinFunctions.put("max", new Function() {
            @Override
            void parse(Parser parser, SemanticMapperContext ctx, FunctionExpression parent) throws ValidationException {
                // Same single-argument form as count.
                parser.readToken(TokenType.OPEN_BRACKET);
                parent.addExpr(parser.readExpression(ctx));
                parser.readToken(TokenType.CLOSE_BRACKET);
            }
            @SuppressWarnings({ "rawtypes", "unchecked" })
            @Override
            Object invoke(SemanticMapperContext ctx, FunctionExpression parent) throws SemanticMapperException {
                if (parent.params.get(0) instanceof Collection) {
                    if (((Collection<?>)parent.params.get(0)).size() == 0) {
                        ctx.raiseError("Empty collection is passed into MAX function.");
                    }
                    NumberHelper comparator = NumberHelper.getComparator(ctx, parent.params.get(0).getClass().getTypeParameters()[0].getGenericDeclaration());
                    Iterator iter = ((Collection)parent.params.get(0)).iterator();
                    Object max = null;
                    while (iter.hasNext()) {
                        Object next = iter.next();
                        if (max == null) {
                            max = next;
                            continue ;
                        }
                        // Mirrors MIN with a strictly-greater test. For [2, 5, 5] the first 5 is
                        // kept.
                        if (comparator.compare(next, max) > 0) {
                            max = next;
                        }
                    }
                    return max;
                }
                if (parent.params.get(0) != null && parent.params.get(0).getClass().isArray()) {
                    if (Array.getLength(parent.params.get(0)) == 0) {
                        ctx.raiseError("Empty array is passed into MAX function.");
                    }
                    // As in MIN, the helper follows the array's component type.
                    NumberHelper comparator = NumberHelper.getComparator(ctx, parent.params.get(0).getClass().getComponentType());
                    Object max = null;
                    for (int i = 0; i < Array.getLength(parent.params.get(0)); i++) {
                        Comparable next = (Comparable)Array.get(parent.params.get(0), i);
                        if (max == null) {
                            max = next;
                        } else if (comparator.compare(next, max) > 0) {
                            max = next;
                        }
                    }
                    return max;
                }
                ctx.raiseError("Unsupported argument is passed to MAX function.");
                return null;
            }

            @Override
            public String toString() {
                return "max()";
            }
        });
        builtinFunctions.put("sum", new Function() {
            @Override
            void parse(Parser parser, SemanticMapperContext ctx, FunctionExpression parent) throws ValidationException {
                // Same single-argument form as count.
                parser.readToken(TokenType.OPEN_BRACKET);
                parent.addExpr(parser.readExpression(ctx));
                parser.readToken(TokenType.CLOSE_BRACKET);
            }
            @SuppressWarnings({ "rawtypes", "unchecked" })
            @Override
            Object invoke(SemanticMapperContext ctx, FunctionExpression parent) throws SemanticMapperException {
                if (parent.params.get(0) instanceof Collection<?>) {
                    NumberHelper helper = NumberHelper.getComparator(ctx, parent.params.get(0).getClass().getTypeParameters()[0].getGenericDeclaration());
                    // A null helper means getComparator did not recognise the type, and this is
                    // reported as an unsupported data type.
                    if (helper == null) {
                        ctx.raiseError("Unsupported data type is passed into SUM function.");
                    }
                    Iterator iter = ((Collection<?>)parent.params.get(0)).iterator();
                    // The sum starts from the helper's default value, so an empty collection
                    // returns that value. With IntegerHelper the default is 0, and [2, 3, 4] runs
                    // 0, 2, 5, 9.
                    Object sum = helper.getDefaultValue();
                    while (iter.hasNext()) {
                        // Collection elements are cast to Number before being added. Array
                        // elements below are passed to helper.sum uncast.
                        Number next = (Number)iter.next();
                        sum = helper.sum(sum,  next);
                    }
                    return sum;
                }
                if (parent.params.get(0) != null && parent.params.get(0).getClass().isArray()) {
                    NumberHelper helper = NumberHelper.getComparator(ctx, parent.params.get(0).getClass().getComponentType());
                    if (helper == null) {
                        ctx.raiseError("Unsupported data type is passed into SUM function.");
                    }
                    Object sum = helper.getDefaultValue();
                    for (int i = 0; i < Array.getLength(parent.params.get(0)); i++) {
                        Object next = Array.get(parent.params.get(0), i);
                        sum = helper.sum(sum, next);
                    }
                    return sum;
                }
                ctx.raiseError("Unsupported sequence type is passed into SUM function.");
                return null;
            }

            @Override
            public String toString() {
                return "sum()";
            }
        });
        builtinFunctions.put("avg", new Function() {
            @Override
            void parse(Parser parser, SemanticMapperContext ctx, FunctionExpression parent) throws ValidationException {
                // Same single-argument form as count.
                parser.readToken(TokenType.OPEN_BRACKET);
                parent.addExpr(parser.readExpression(ctx));
                parser.readToken(TokenType.CLOSE_BRACKET);
            }
            @SuppressWarnings({ "rawtypes", "unchecked" })
            @Override
            Object invoke(SemanticMapperContext ctx, FunctionExpression parent) throws SemanticMapperException {
                if (parent.params.get(0) instanceof Collection) {
                    NumberHelper helper = NumberHelper.getComparator(ctx, parent.params.get(0).getClass().getTypeParameters()[0].getGenericDeclaration());
                    if (helper == null) {
                        ctx.raiseError("Unsupported data type is passed into AVG function.");
                    }
                    // The element count is kept in the helper's own numeric type: it starts at the
                    // default value and grows through helper.sum(counter, 1).
                    Object counter = helper.getDefaultValue();
                    Iterator iter = ((Collection) parent.params.get(0)).iterator();
                    Object sum = helper.getDefaultValue();
                    while (iter.hasNext()) {
                        Number next = (Number)iter.next();
                        sum = helper.sum(sum,  next);
                        counter = helper.sum(counter, 1);
                    }
                    // With IntegerHelper, [1, 2] gives sum 3 and counter 2, and divide truncates
                    // the result to 1.
                    return helper.divide(sum, counter);
                }
                if ((parent.params.get(0) != null) && parent.params.get(0).getClass().isArray()) {
                    NumberHelper helper = NumberHelper.getComparator(ctx, parent.params.get(0).getClass().getComponentType());
                    if (helper == null) {
                        ctx.raiseError("Unsupported data type is passed into AVG function.");
                    }
                    Object counter = helper.getDefaultValue();
                    Object sum = helper.getDefaultValue();
                    for (int i = 0; i < Array.getLength(parent.params.get(0)); i++) {
                        Object next = Array.get(parent.params.get(0), i);
                        sum = helper.sum(sum, next);
                        counter = helper.sum(counter, 1);
                    }
                    // The array branch computes the same way, element by element through
                    // Array.get.
                    return helper.divide(sum, counter);
                }
                ctx.raiseError("Unsupported sequence type is passed into AVG function.");
                return null;
            }
            @Override
            public String toString() {
                return "avg()";
            }
        });
        builtinFunctions.put("query", new Function() {
            @Override
            void parse(Parser parser, SemanticMapperContext ctx, FunctionExpression parent) throws ValidationException {
                // Every expression the parser returns becomes a param. At invoke time the first
                // one is the query text and the rest are its arguments.
                List<Expression> expressions = parser.readQueryExpression(ctx);
                for (Expression expr : expressions) {
                    parent.addExpr(expr);
                }
            }
            @Override
            Object invoke(SemanticMapperContext ctx, FunctionExpression parent) throws SemanticMapperException {
                // Without a dataspace accessor the query cannot run, so this fails at once with
                // code 3013.
                if (ctx.getDataspaceAccessor() == null) {
                    throw new SemanticMapperException(3013, "Unable to evaluate '" + "query" + "' expression. Dataspace accessor is not initialized.");
                }
                try {
                    // executeQuery(String, Object[]) is looked up reflectively on
                    // DataspaceAccessor and called on the context's accessor.
                    Method method = DataspaceAccessor.class.getDeclaredMethod("executeQuery", new Class[] { String.class, Object[].class });
                    if (method != null) {
                        // remove(0) takes the query text out of params, so toArray passes only the
                        // remaining argument values as the Object[] parameter.
                        Object query = parent.params.remove(0);
                        // The arguments are wrapped in an outer Object[], so the inner array
                        // arrives as executeQuery's second parameter rather than being spread.
                        RowSet rs = (RowSet)method.invoke(ctx.getDataspaceAccessor(), new Object[] { query, parent.params.toArray() });
                        if (rs != null) {
                            // A non-null RowSet is reshaped into a Row, a RowSet, a single value,
                            // a List or null.
                            return processRowSet(rs);
                        } else {
                            new SemanticMapperException(3013, "Unable to execute '" + "query" + "' expression.");
                        }
                    } else {
                        new SemanticMapperException(3013, "Unable to execute '" + "query" + "' expression.");
                    }
                    return null;
                } catch (InvocationTargetException error) {
                    // The exception thrown inside executeQuery is unwrapped, so its own message
                    // ends up in the 3013 error.
                    Throwable cause = error.getTargetException();
                    if (cause != null) {
                        throw new SemanticMapperException(3013, "Unable to evaluate '" + "query" + "' expression. " + cause.getMessage());
                    } else {
                        throw new SemanticMapperException(3013, "Unable to evaluate '" + "query" + "' expression.");
                    }
                } catch (Exception error) {
                    // Any other failure, such as a lookup, access or cast error, is reported under
                    // the same code with its message.
                    throw new SemanticMapperException(3013, "Unable to evaluate '" + "query" + "' expression. " + error.getMessage());
                }
            }
            
            public String toString() {
                return "query";
            }
            
        });
        // Each name gets its own DataspaceFunction. HashMap.put keeps one entry per key, so
        // bit_length, round, trunc and soundex, which are listed twice, each end up with the
        // instance from the later call.
        registerDataspaceFunction("ascii");
        registerDataspaceFunction("char");
        registerDataspaceFunction("concat");
        registerDataspaceFunction("tokenize");
        registerDataspaceFunction("difference");
        registerDataspaceFunction("insert");
        registerDataspaceFunction("hextoraw");
        registerDataspaceFunction("lcase");
        registerDataspaceFunction("left");
        registerDataspaceFunction("length");
        registerDataspaceFunction("locate");
        registerDataspaceFunction("lpad");
        registerDataspaceFunction("ltrim");
        registerDataspaceFunction("rawtohex");
        registerDataspaceFunction("matches");
        registerDataspaceFunction("repeat");
        registerDataspaceFunction("replace");
        registerDataspaceFunction("reverse");
        registerDataspaceFunction("right");
        registerDataspaceFunction("rpad");
        registerDataspaceFunction("rtrim");
        registerDataspaceFunction("soundex");
        registerDataspaceFunction("space");
        registerDataspaceFunction("substr");
        registerDataspaceFunction("ucase");
        registerDataspaceFunction("chracter_length");
        registerDataspaceFunction("octet_length");
        registerDataspaceFunction("bit_length");
        registerDataspaceFunction("overlay");
        registerDataspaceFunction("position");
        registerDataspaceFunction("trim");
        registerDataspaceFunction("bit_length");
        registerDataspaceFunction("abs");
        registerDataspaceFunction("acos");
        registerDataspaceFunction("asin");
        registerDataspaceFunction("atan");
        registerDataspaceFunction("atan2");
        registerDataspaceFunction("ceiling");
        registerDataspaceFunction("bitand");
        registerDataspaceFunction("bitor");
        registerDataspaceFunction("bitxor");
        registerDataspaceFunction("cos");
        registerDataspaceFunction("cot");
        registerDataspaceFunction("degrees");
        registerDataspaceFunction("exp");
        registerDataspaceFunction("floor");
        registerDataspaceFunction("ln");
        registerDataspaceFunction("log");
        registerDataspaceFunction("log10");
        registerDataspaceFunction("mod");
        registerDataspaceFunction("pi");
        registerDataspaceFunction("power");
        registerDataspaceFunction("radians");
        registerDataspaceFunction("rand");
        registerDataspaceFunction("round");
        registerDataspaceFunction("sign");
        registerDataspaceFunction("sin");
        registerDataspaceFunction("sqrt");
        registerDataspaceFunction("tan");
        registerDataspaceFunction("trunc");
        registerDataspaceFunction("timezone");
        registerDataspaceFunction("session_timezone");
        registerDataspaceFunction("extract");
        registerDataspaceFunction("current_date");
        registerDataspaceFunction("current_time");
        registerDataspaceFunction("localtime");
        registerDataspaceFunction("current_timestamp");
        registerDataspaceFunction("localtimestamp");
        registerDataspaceFunction("curdate");
        registerDataspaceFunction("curtime");
        registerDataspaceFunction("dayname");
        registerDataspaceFunction("daymonth");
        registerDataspaceFunction("dayofweek");
        registerDataspaceFunction("dayofyear");
        registerDataspaceFunction("hour");
        registerDataspaceFunction("minute");
        registerDataspaceFunction("month");
        registerDataspaceFunction("monthname");
        registerDataspaceFunction("now");
        registerDataspaceFunction("quarter");
        registerDataspaceFunction("second");
        registerDataspaceFunction("seconds_since_midnight");
        registerDataspaceFunction("week");
        registerDataspaceFunction("year");
        registerDataspaceFunction("dateadd");
        registerDataspaceFunction("datediff");
        registerDataspaceFunction("round");
        registerDataspaceFunction("timestampadd");
        registerDataspaceFunction("timestampdiff");
        registerDataspaceFunction("trunc");
        registerDataspaceFunction("to_char");
        registerDataspaceFunction("to_date");
        registerDataspaceFunction("to_timestamp");
        registerDataspaceFunction("unix_timestamp");
        registerDataspaceFunction("soundex");
        registerDataspaceFunction("levenshtein");
        registerDataspaceFunction("qgram");
        registerDataspaceFunction("metaphone");
        registerDataspaceFunction("jaro_winkler");
        registerDataspaceFunction("weighted_levenshtein");
        registerDataspaceFunction("eval");
        registerDataspaceFunction("ifnull");
        registerDataspaceFunction("isnull");
        registerDataspaceFunction("decode");
        registerDataspaceFunction("coalesce");
        registerDataspaceFunction("convert");
        registerDataspaceFunction("uuid");
        registerDataspaceFunction("nullif");
        registerDataspaceFunction("cardinality");
        registerDataspaceFunction("max_cardinality");
        registerDataspaceFunction("position_array");
        registerDataspaceFunction("sort_array");
        registerDataspaceFunction("sequence_array");
        registerDataspaceFunction("cast");
        registerDataspaceFunction("toString");
        registerDataspaceFunction("toDecimal");
    }
    
    // Multi-column results yield a single Row or the whole RowSet;
    // single-column results yield a single value or a list of values.
    static Object processRowSet(RowSet rs) throws SemanticMapperException {
        // Any failure while reading the RowSet is rethrown as SemanticMapperException 3013
        // carrying the original message.
        try {
            if (rs.getRowMetaData().getColumnCount() > 1) {
                // A second next() call tells one row apart from several. A single row comes back
                // as that Row.
                if (rs.next()) {
                    Row row = rs.getCurrentRow();
                    if (rs.next()) {
                        // With two or more rows the cursor is rewound, so the caller can iterate
                        // the returned RowSet from its start.
                        rs.beforeFirst();
                        return rs;
                    } else {
                        return row;
                    }
                } else {
                    // A multi-column result with no rows yields null.
                    return null;
                }
            } else {
                List<Object> values = new ArrayList<Object>();
                while (rs.next()) {
                    // Column indexes are 1-based, so this reads the only column of each row.
                    values.add(rs.getObject(1));
                }
                // One row gives the bare value, for example 42. Three rows give a List of three
                // values, and no rows give null.
                if (values.size() == 1) {
                    return values.get(0);
                } else if (values.size() > 0) {
                    return values;
                } else {
                    return null;
                }
            }
        } catch (Exception error) {
            throw new SemanticMapperException(3013, error.getMessage());
        }
    }
    
    /**
     * The empty anonymous subclass still passes FunctionExpression's instanceof DataspaceFunction
     * test, so its arguments go through evaluateParamsForFunction.
     */
    private static void registerDataspaceFunction(String name) {
        dataspaceFunctions.put(name, new DataspaceFunction(name) {
        });
    }
    
    /**
     * Built-ins win over dataspace names. A null name fails at toLowerCase.
     */
    public static Function lookupFunction(String name) {
        Function result = builtinFunctions.get(name.toLowerCase());
        if (result != null) {
            return result;
        }
        result = dataspaceFunctions.get(name.toLowerCase());
        if (result != null) {
            return result;
        }
        // This exact-case lookup is what finds mixed-case keys: "toString" lowercases to
        // "tostring", which misses both maps, but "toString" matches here.
        return dataspaceFunctions.get(name);
    }

    /**
     * By default no arguments are read. The registered functions override this to consume their
     * argument syntax.
     */
    void parse(Parser parser, SemanticMapperContext ctx, FunctionExpression parent) throws ValidationException {
    }
    
    /**
     * By default invoke returns null. Each registered built-in supplies its own computation.
     */
    Object invoke(SemanticMapperContext ctx, FunctionExpression parent) throws SemanticMapperException {
        return null;
    }
    
    /**
     * This is an overload taking the expression and does not replace Object.toString.
     * FunctionExpression.toString calls the no-argument form, which the built-ins override, for
     * example to "count()".
     */
    String toString(FunctionExpression parent) {
        return "noname";
    }
    
}
