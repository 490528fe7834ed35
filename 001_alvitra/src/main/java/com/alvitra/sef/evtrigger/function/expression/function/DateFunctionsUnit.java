/*
 * Provides the date function unit: two trigger functions, fromString and toString, that turn a
 * string into a Date and a Date into a string using a Java date pattern given as the second
 * argument. The constructor registers both classes in the inherited registry, which maps each
 * function name to its class and creates a fresh instance on each lookup. Both functions share
 * AbstractDateFunction.onEvaluate, which runs after the base class has evaluated the arguments: it
 * checks the argument results, validates the pattern, builds a SimpleDateFormat and hands the
 * first argument's value to the subclass's convert method.
 */
package com.alvitra.sef.evtrigger.function.expression.function;

import com.alvitra.omf.json.jackson.JsonDateTimeSerializers;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Unit of type DATE; when a function expression from this unit is printed, onToString writes the
 * unit type's name, then a dot, then the function name.
 */
public class DateFunctionsUnit extends AbstractFunctionsUnit
{

    /**
     * Package-private, so instances come from code in this package; construction fails with a
     * RuntimeException if the two classes reported the same function name, because
     * registerFunction rejects a name already present in the map.
     */
    DateFunctionsUnit()
    {
        // The unit type must be set before registering, since registerFunction's duplicate-name
        // message reads getType().
        super(FunctionsUnitType.DATE);
        // Each registerFunction call instantiates the class once just to read its name from
        // metadata, so any failure in the no-argument constructor surfaces here as a
        // RuntimeException during unit construction.
        registerFunction(FromStringFunction.class);
        registerFunction(ToStringFunction.class);
    }

    /**
     * Base class for date functions that take a date argument and a
     * javaPattern argument.
     */
    abstract static class AbstractDateFunction extends AbstractFunctionExpression
    {

        /**
         * Constructs expression and assigns its meta data.
         *
         * @param metadata
         */
        protected AbstractDateFunction(FunctionMetaData metadata)
        {
            // Hands the subclass's static metadata to the base class, which also sets the
            // expression's result type from it.
            super(metadata);
        }

        /**
         * Evaluates argument for date object and javaPattern expressions. It then
         * passes date pattern into {@link SimpleDateFormat} constructor which
         * internally validates correctness of expression, passed {@link
         * IllegalArgumentException} may be thrown. Otherwise, passed date pattern
         * is applied to the string date representation argument.
         * <p>
         *
         * @param context
         *     trigger function context
         * @return
         * @throws ExpressionExecutionException
         */
        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext context) throws ExpressionExecutionException
        {
            // data validations
            checkArgumentNotNull(0);
            // Both checks look at the entries that evaluate() stored in argumentsValues; a null
            // entry throws the "Null value is not allowed." argument exception, whose message
            // names the argument from metadata and quotes the function signature.
            checkArgumentNotNull(1);
            // A non-null entry can still carry a null value, and that also fails this instanceof
            // test, so a null pattern value is rejected here rather than inside the formatter.
            if (!(argumentsValues.get(1).value instanceof String))
            {
                throw new ExpressionExecutionException("Date format pattern should be a string.", this);
            }

            // A new formatter is built on every evaluation, so no SimpleDateFormat instance, which
            // keeps mutable state, is shared between calls or threads.
            SimpleDateFormat format;

            // The catch below handles only IllegalArgumentException from either the shared
            // validation helper or the formatter constructor; any other exception from these two
            // steps propagates unchanged.
            try
            {
                // validate the pattern before building the formatter
                JsonDateTimeSerializers.validJavaDateFormatOrThrowException((String) argumentsValues.get(1).value);
                // The SimpleDateFormat constructor itself rejects unknown pattern letters with
                // IllegalArgumentException, so a pattern that passes the helper can still end up
                // in the catch below.
                format = new SimpleDateFormat((String) argumentsValues.get(1).value);
            }
            catch (IllegalArgumentException error)
            {
                // The original exception is not attached as a cause; the message quotes the
                // rejected pattern text so the user can see what failed.
                throw new ExpressionExecutionException("Invalid date pattern '" + (String) argumentsValues.get(1).value + "' specified.", this);
            }

            // Only the first argument's value reaches convert, and the subclass decides whether it
            // must be a String or a Date; makeExpressionResult wraps the returned object as
            // read-only with getResultType(), which comes from metadata: DATE for fromString and
            // STRING for toString.
            return makeExpressionResult(convert(argumentsValues.get(0).value, format));
        }

        /**
         * Converts argument to data type according to specified javaPattern.
         *
         * @param arg
         *     date representation
         * @param format
         * @return
         * @throws ExpressionExecutionException
         */
        protected abstract Object convert(Object arg, SimpleDateFormat format) throws ExpressionExecutionException;
    }

    /**
     * Converts date string (first argument) into date object according to date
     * pattern specified in the second argument.
     */
    public static class FromStringFunction extends AbstractDateFunction
    {

        /**
         * Built once when the class is initialised and shared by every instance; the constructor
         * hands it to the base class, and registerFunction reads the name "fromString" from it to
         * key the unit's registry.
         */
        public final static FunctionMetaData metadata = createMetaData();

        /**
         * Creates meta data for {@link FromStringFunction}.
         *
         * @return
         */
        private final static FunctionMetaData createMetaData()
        {
            // Declares the name, a DATE result type, a STRING argument dateRep and an optional
            // STRING argument javaPattern; validate checks argument count and each argument's
            // result type against these entries, while the long text is only the user-facing
            // description.
            return new FunctionMetaData(
                    "fromString",
                    TypeFactory.DATE,
                    FunctionMetaData.Arguments.builder().
                            add("dateRep", TypeFactory.STRING, "date representation in string format").
                            addOptional("javaPattern", TypeFactory.STRING, "date pattern in java style, if not specified dataspace default sqltimestamp format is used").
                            build(),
                    "Converts string representation of the data into java object using provided pattern.\n\n" +
                                "Timestamp format should be specified using Java date format syntax:\n\n" +
                        "  Letter   Date or Time Component            Presentation         Examples\n" +
                        "  G        Era designator                    Text                 AD\n" +
                        "  y        Year                              Year                 1996; 96\n" +
                        "  Y        Week year                         Year                 2009; 09\n" +
                        "  M        Month in year (context sensitive) Month                July; Jul; 07\n" +
                        "  L        Month in year (standalone form)   Month                July; Jul; 07\n" +
                        "  w        Week in year                      Number               27\n" +
                        "  W        Week in month                     Number               2\n" +
                        "  D        Day in year                       Number               189\n" +
                        "  d        Day in month                      Number               10\n" +
                        "  F        Day of week in month              Number               2\n" +
                        "  E        Day name in week                  Text                 Tuesday; Tue\n" +
                        "  u        Day number of week (1 = Monday, ) Number               1\n" +
                        "  a        Am/pm marker                      Text                 PM\n" +
                        "  H        Hour in day (0-23)                Number               0\n" +
                        "  k        Hour in day (1-24)                Number               24\n" +
                        "  K        Hour in am/pm (0-11)              Number               0\n" +
                        "  h        Hour in am/pm (1-12)              Number               12\n" +
                        "  m        Minute in hour                    Number               30\n" +
                        "  s        Second in minute                  Number               55\n" +
                        "  S        Millisecond                       Number               978\n" +
                        "  z        Time zone                         General time zone    Pacific Standard Time; PST; GMT-08:00\n" +
                        "  Z        Time zone                         RFC 822 time zone    -0800; +0800\n" +
                        "  X        Time zone                         ISO 8601 time zone   -08; +08; Z\n" +
                        "  XX       Time zone                         ISO 8601 time zone   -0800; +0800\n" +
                        "  XXX      Time zone                         ISO 8601 time zone   -08:00; +08:00\n" +
                        "\n\n" +
                        "By default date and timestamp are serialized in local timezone. To append timezone name/value use z,Z or X placeholders.\n" +
                        "To serialize date or timestamp in UTC timezone, append 'Z' placeholder to the end: yyyy-MM-dd'T'HH:mm:ss'Z'\n" +
                        "\n" +
                        "The following date/timestamp formats are also used as default during date/timestamp deserialization:\n" +
                        "   yyyy-MM-dd'T'HH:mm:ss\n" +
                        "   yyyy-MM-dd'T'HH:mm:ss.SSS\n" +
                        "   yyyy-MM-dd'T'HH:mm:ssX\n" +
                        "   yyyy-MM-dd'T'HH:mm:ss.SSSX\n" +
                        "   yyyy-MM-dd'T'HH:mm:ssXX\n" +
                        "   yyyy-MM-dd'T'HH:mm:ss.SSSXX\n" +
                        "   yyyy-MM-dd'T'HH:mm:ssXXX\n" +
                        "   yyyy-MM-dd'T'HH:mm:ss.SSSXXX\n" +
                        "   yyyy-MM-dd'T'HH:mm:ss z\n" +
                        "   yyyy-MM-dd'T'HH:mm:ss.SSS z\n" +
                        "\n" +
                        "Default Dataspace formats (used in dataspace queries, and displayed in console):\n" +
                        "   yyyy-MM-dd HH:mm:ss - date\n" +
                        "   MM-yyyy-dd - sqldate\n" +
                        "   ss:HH:mm - sqltime\n" +
                        "   MM-yyyy-dd HH:mm:ss.SSS - sqltimestamp\n" +
                        "\n" +
                        "Other formats:\n" +
                        "\n" +
                        "   MM/dd/yy HH:mm:ss.SSS\n" +
                        "   yyyy-MM-dd'T'HH:mm:ssX\n" +
                        "   yyyy-MM-dd'T'HH:mm:ss'Z'\n" +
                        "\n" +
                        "Date unit samples:\n" +
                        "    date.toString(now(), 'yyyy-MM-dd HH:mm:ss.SSS')\n" +
                        "    date.toString(now(), 'yyyy-MM-dd''T''HH:mm:ss.SSSXXX')\n" +
                        "    date.toString(now(), 'yyyy-MM-dd HH:mm:ss.SSS z')\n" +
                        "    date.toString(now(), 'yyyy-MM-dd''T''HH:mm:ss.SSS''Z''')\n" +
                        "\n" +
                        "    date.fromString('2024-03-22T06:44:56.156Z')\n" +
                        "    date.fromString('2024-03-22T06:44:56.156+03')\n" +
                        "    date.fromString('2024-03-22T06:44:56.156 PST')\n" +
                        "\n"
            );
        }

        /**
         * Constructs instance of {@link FromStringFunction}
         */
        public FromStringFunction()
        {
            // A public no-argument constructor is needed because the registry creates instances
            // through Class.newInstance, both at registration and on each lookup.
            super(metadata);
        }

        /**
         * Parses string representation of date according to provided date
         * pattern.
         *
         * @param arg
         *     string representation of the date
         * @param format
         *     date pattern in the Java style
         * @return resulting date value
         * @throws ExpressionExecutionException
         *     if date can not be parsed according to the specified
         *     javaPattern
         */
        @Override
        protected Object convert(Object arg, SimpleDateFormat format) throws ExpressionExecutionException
        {
            // Validation only compared the argument expression's declared result type with STRING;
            // this check applies to the runtime value, and it also rejects a null value.
            if (!(arg instanceof String))
            {
                throw new ExpressionExecutionException("Date for parsing should be a string.", this);
            }
            try
            {
                // Parsing is delegated to the shared JSON date helper together with the built
                // formatter, and the milliseconds it returns become a java.util.Date.
                return new Date(JsonDateTimeSerializers.parseDateOrTimestampToMillis((String) arg, format));
            }
            catch (ParseException | IOException ex)
            {
                // ParseException and IOException are reported the same way, quoting the input and
                // format.toPattern(), the pattern as the formatter holds it.
                throw new ExpressionExecutionException("Unable to parse date '" + arg + "' using the '" + format.toPattern() + "' pattern.", this);
            }
        }
    }

    /**
     * Formats date object using provided javaPattern for string date representation.
     */
    public static class ToStringFunction extends AbstractDateFunction
    {
        /**
         * Created once at class initialisation and shared by all instances, like the fromString
         * metadata; it supplies the registry key "toString".
         */
        public final static FunctionMetaData metadata = createMetaData();

        /**
         * Creates meta data for {@link ToStringFunction}.
         *
         * @return
         */
        private final static FunctionMetaData createMetaData()
        {
            // Declares a STRING result, a DATE argument dateObj and an optional STRING argument
            // javaPattern; the help text repeats the fromString description apart from its first
            // sentence and does not affect evaluation.
            return new FunctionMetaData(
                    "toString",
                    TypeFactory.STRING,
                    FunctionMetaData.Arguments.builder().
                            add("dateObj", TypeFactory.DATE, "date object").
                            addOptional("javaPattern", TypeFactory.STRING, "date pattern in java style, if not specified dataspace default sqltimestamp format is used").
                            build(),
                    "Formats date object into string using provided pattern.\n\n" +
                                "Timestamp format should be specified using Java date format syntax:\n\n" +
                        "  Letter   Date or Time Component            Presentation         Examples\n" +
                        "  G        Era designator                    Text                 AD\n" +
                        "  y        Year                              Year                 1996; 96\n" +
                        "  Y        Week year                         Year                 2009; 09\n" +
                        "  M        Month in year (context sensitive) Month                July; Jul; 07\n" +
                        "  L        Month in year (standalone form)   Month                July; Jul; 07\n" +
                        "  w        Week in year                      Number               27\n" +
                        "  W        Week in month                     Number               2\n" +
                        "  D        Day in year                       Number               189\n" +
                        "  d        Day in month                      Number               10\n" +
                        "  F        Day of week in month              Number               2\n" +
                        "  E        Day name in week                  Text                 Tuesday; Tue\n" +
                        "  u        Day number of week (1 = Monday, ) Number               1\n" +
                        "  a        Am/pm marker                      Text                 PM\n" +
                        "  H        Hour in day (0-23)                Number               0\n" +
                        "  k        Hour in day (1-24)                Number               24\n" +
                        "  K        Hour in am/pm (0-11)              Number               0\n" +
                        "  h        Hour in am/pm (1-12)              Number               12\n" +
                        "  m        Minute in hour                    Number               30\n" +
                        "  s        Second in minute                  Number               55\n" +
                        "  S        Millisecond                       Number               978\n" +
                        "  z        Time zone                         General time zone    Pacific Standard Time; PST; GMT-08:00\n" +
                        "  Z        Time zone                         RFC 822 time zone    -0800; +0800\n" +
                        "  X        Time zone                         ISO 8601 time zone   -08; +08; Z\n" +
                        "  XX       Time zone                         ISO 8601 time zone   -0800; +0800\n" +
                        "  XXX      Time zone                         ISO 8601 time zone   -08:00; +08:00\n" +
                        "\n\n" +
                        "By default date and timestamp are serialized in local timezone. To append timezone name/value use z,Z or X placeholders.\n" +
                        "To serialize date or timestamp in UTC timezone, append 'Z' placeholder to the end: yyyy-MM-dd'T'HH:mm:ss'Z'\n" +
                        "\n" +
                        "The following date/timestamp formats are also used as default during date/timestamp deserialization:\n" +
                        "   yyyy-MM-dd'T'HH:mm:ss\n" +
                        "   yyyy-MM-dd'T'HH:mm:ss.SSS\n" +
                        "   yyyy-MM-dd'T'HH:mm:ssX\n" +
                        "   yyyy-MM-dd'T'HH:mm:ss.SSSX\n" +
                        "   yyyy-MM-dd'T'HH:mm:ssXX\n" +
                        "   yyyy-MM-dd'T'HH:mm:ss.SSSXX\n" +
                        "   yyyy-MM-dd'T'HH:mm:ssXXX\n" +
                        "   yyyy-MM-dd'T'HH:mm:ss.SSSXXX\n" +
                        "   yyyy-MM-dd'T'HH:mm:ss z\n" +
                        "   yyyy-MM-dd'T'HH:mm:ss.SSS z\n" +
                        "\n" +
                        "Default Dataspace formats (used in dataspace queries, and displayed in console):\n" +
                        "   yyyy-MM-dd HH:mm:ss - date\n" +
                        "   MM-yyyy-dd - sqldate\n" +
                        "   ss:HH:mm - sqltime\n" +
                        "   MM-yyyy-dd HH:mm:ss.SSS - sqltimestamp\n" +
                        "\n" +
                        "Other formats:\n" +
                        "\n" +
                        "   MM/dd/yy HH:mm:ss.SSS\n" +
                        "   yyyy-MM-dd'T'HH:mm:ssX\n" +
                        "   yyyy-MM-dd'T'HH:mm:ss'Z'\n" +
                        "\n" +
                        "Date unit samples:\n" +
                        "    date.toString(now(), 'yyyy-MM-dd HH:mm:ss.SSS')\n" +
                        "    date.toString(now(), 'yyyy-MM-dd''T''HH:mm:ss.SSSXXX')\n" +
                        "    date.toString(now(), 'yyyy-MM-dd HH:mm:ss.SSS z')\n" +
                        "    date.toString(now(), 'yyyy-MM-dd''T''HH:mm:ss.SSS''Z''')\n" +
                        "\n" +
                        "    date.fromString('2024-03-22T06:44:56.156Z')\n" +
                        "    date.fromString('2024-03-22T06:44:56.156+03')\n" +
                        "    date.fromString('2024-03-22T06:44:56.156 PST')\n" +
                        "\n"
            );
        }

        /**
         * Constructs instance of {@link ToStringFunction}.
         */
        public ToStringFunction()
        {
            // Required no-argument form for Class.newInstance in the registry.
            super(metadata);
        }

        /**
         * Formats date object into string using provided date pattern.
         *
         * @param arg
         *     date object
         * @param format
         *     date pattern in the Java style
         * @return string value of the formatted date object
         * @throws ExpressionExecutionException
         *     if source date object can not be obtained from its generic
         *     representation.
         */
        @Override
        protected Object convert(Object arg, SimpleDateFormat format) throws ExpressionExecutionException
        {
            // Rejects a null value and any object that is not a java.util.Date; subclasses of Date
            // pass the instanceof test and are formatted like any other Date.
            if (!(arg instanceof Date))
            {
                throw new ExpressionExecutionException("Parameter with wrong data type is passed to 'toString' function of 'date' function unit.", this);
            }
            // No time zone is set on the formatter, so SimpleDateFormat renders in the JVM default
            // zone unless the pattern itself prints a zone with z, Z or X.
            return format.format((Date) arg);
        }
    }
}
