/*
 * A set of field validators, each of which checks one value against call-time parameters and
 * throws FieldValidationException on failure. AbstractFieldValidator lets null values pass, so
 * null rejection is left to NotNullFieldValidator, and it offers checks on the value and parameter
 * types. The list, array and map validators wrap another validator and run it on each element.
 * They name elements with makeArrayFieldName and gather every failure under one parent exception
 * instead of stopping at the first. The named domain and range validators fetch their constraints
 * by name from the runtime context's moderator.
 */
package com.alvitra.sdo.validation;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.excp.ValidationError;
import com.alvitra.sdo.excp.ValidationException;
import com.alvitra.sef.evtrigger.function.types.EnumType;
import com.alvitra.sef.moderator.DomainConstraintReference;
import com.alvitra.sef.moderator.RangeConstraintReference;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationClasses {
    /**
     * Each implementation decides what the parameters array must hold: a Class, a List, a String,
     * a Pattern or two Integers.
     */
    static public interface FieldValidator {
        public void validate(final String name, final Object value, final Object... parameters)
            throws FieldValidationException;
    }

    static public abstract class AbstractFieldValidator
        implements FieldValidator
    {
        /**
         * Adds one container wrapper based on the runtime type of a sample value. A List gives a
         * ListFieldValidator around lastValidator, while null or a non-container value returns
         * lastValidator unchanged.
         */
        public static FieldValidator createValidator(final Object value, FieldValidator lastValidator)
        {
            if(value == null)
                return lastValidator;
            if(value instanceof List)
                return new ListFieldValidator(lastValidator);
            if(value.getClass().isArray())
                return new ArrayFieldValidator(lastValidator);
            if(value instanceof Map)
                return new MapValuesFieldValidator(lastValidator);
            return lastValidator;
        }

        @Override
        public void validate(final String name, final Object value, final Object... parameters)
            throws FieldValidationException
        {
            // A null value passes every subclass; the onValidate methods can assume value is
            // non-null.
            if(value == null)
                return;

            onValidate(name, value, parameters);
        }

        /**
         * Package-private, so subclasses must live in this package.
         */
        abstract void onValidate(final String name, final Object value,
                                 final Object... parameters)
            throws FieldValidationException;

        /**
         * Uses isAssignableFrom, so subclasses of cls pass. Failures are logged through Trace
         * before they are thrown.
         */
        protected void assertValueType(final String name, final Object value, final Class<?> cls)
            throws FieldValidationException
        {
            if(value == null)
                return;
            if(!cls.isAssignableFrom(value.getClass())) {
                String msg = "System exception: wrong value parameter passed in validator for field " + name +
                    ", expected " + cls.getName() + " instead of " + value.getClass().getName() + ".";
                Trace.logError(this, msg);
                throw new FieldValidationException(name, msg);
            }
        }

        protected void assertParamType(final String name, final Object[] parameters, final Class<?>... paramClasses)
            throws FieldValidationException
        {
            // The count must match exactly: two parameters checked against one expected class fail
            // here even if the first type is right.
            if(parameters.length != paramClasses.length) {
                String msg = "System exception: wrong parameters count passed to validator for field " + name +
                    ", expected " + paramClasses.length + " instead of " + parameters.length + ".";
                Trace.logError(this, msg);
                throw new FieldValidationException(name, msg);
            }

            for(int i = 0; i < parameters.length; ++i) {

                // A null in paramClasses marks a position whose type is not checked.
                if(paramClasses[i] == null)
                    continue;//don't check this parameter type

                if(parameters[i] == null)
                    continue;//skip null, null-check should be separately

                if (!paramClasses[i].isAssignableFrom(parameters[i].getClass())) {
                    String msg = "System exception: wrong parameter parameter[" + i + "] passed in validator for field " +
                        name + ", expected " + paramClasses[i].getName() + " instead of " + parameters[i].getClass().getName() + ".";
                    Trace.logError(this, msg);
                    throw new FieldValidationException(name, msg);
                }
            }
        }
    }


    /**
     * Implements FieldValidator directly, because AbstractFieldValidator would return early on
     * exactly the null it must reject.
     */
    static public class NotNullFieldValidator
        implements FieldValidator
    {
        @Override
        public void validate(final String name, final Object value, final Object... parameters)
            throws FieldValidationException
        {
            if(value == null)
                throw new FieldValidationException(name, "null value is not allowed for this field.");
        }
    }

    static public class ListFieldValidator
        extends AbstractFieldValidator
    {
        private FieldValidator fieldValidator;

        public ListFieldValidator(final FieldValidator fieldValidator)
        {
            this.fieldValidator = fieldValidator;
        }

        @Override
        @SuppressWarnings("unchecked")
        void onValidate(final String name, final Object value, final Object... parameters)
            throws FieldValidationException
        {
            assertValueType(name, value, List.class);
            List list = (List)value;
            FieldValidationException exception = null;
            // Every element gets the same parameters and an indexed name, e.g. element 2 of
            // "items" becomes "items[2]".
            for(int i = 0; i < list.size(); ++i) {
                try {
                     fieldValidator.validate(makeArrayFieldName(name, i), list.get(i), parameters);
                }
                catch (FieldValidationException fex){
                    // The parent exception is created only on the first failure, so all elements
                    // are still checked and a clean list throws nothing.
                    if(exception == null)
                        exception = new FieldValidationException(name);
                    exception.addFieldException(fex);
                }
            }
            if(exception != null)
                throw exception;
        }
    }

    static public class ArrayFieldValidator
        extends AbstractFieldValidator
    {
        private FieldValidator fieldValidator;

        public ArrayFieldValidator(final FieldValidator fieldValidator)
        {
            this.fieldValidator = fieldValidator;
        }

        @Override
        @SuppressWarnings("unchecked")
        void onValidate(final String name, final Object value, final Object... parameters)
            throws FieldValidationException
        {
            // Only reference-type arrays pass this check; the cast on the next line relies on it.
            assertValueType(name, value, Object[].class);
            Object[] array = (Object[])value;
            FieldValidationException exception = null;
            for(int i = 0; i < array.length; ++i) {
                try {
                    fieldValidator.validate(makeArrayFieldName(name, i), array[i], parameters);
                }
                catch (FieldValidationException fex){
                    if(exception == null)
                        exception = new FieldValidationException(name);
                    exception.addFieldException(fex);
                }
            }
            if(exception != null)
                throw exception;
        }
    }

    static public class MapValuesFieldValidator
        extends AbstractFieldValidator
    {
        private FieldValidator fieldValidator;

        public MapValuesFieldValidator(final FieldValidator fieldValidator)
        {
            this.fieldValidator = fieldValidator;
        }

        @Override
        @SuppressWarnings("unchecked")
        void onValidate(final String name, final Object value, final Object... parameters)
            throws FieldValidationException
        {
            assertValueType(name, value, Map.class);
            // Requires exactly two Class parameters. Only the second one is passed on, as the
            // single parameter for each value's validator.
            assertParamType(name, parameters, Class.class, Class.class);
            Map map = (Map)value;
            Class<?> keyClazz = (Class<?>)parameters[0];
            Class<?> valueClazz = (Class<?>)parameters[1];
            FieldValidationException exception = null;

            for(Iterator it = map.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry)it.next();
                try {
                    // Only map values are validated; keys are used just to name the entry, e.g.
                    // key color in "props" gives "props[color]".
                    fieldValidator.validate(makeArrayFieldName(name, entry.getKey()), entry.getValue(), valueClazz);
                }
                catch (FieldValidationException fex){
                    if(exception == null)
                        exception = new FieldValidationException(name);
                    exception.addFieldException(fex);
                }
            }
            if(exception != null)
                throw exception;
        }
    }

    static public class InEnumFieldValidator
        extends AbstractFieldValidator
    {

        @Override
        void onValidate(final String name, final Object value, final Object... parameters)
            throws FieldValidationException
        {
            // parameters[0] is the enum class whose constants the string is checked against.
            assertParamType(name, parameters, Class.class);

            Class<?> enumType = (Class<?>)parameters[0];
            // Non-string values are rejected before the enum lookup, and the message includes the
            // class name of the enum.
            if(!(value instanceof String)) {
                throw new FieldValidationException(name, value,  "is not String and cannot be in Enum '" +
                    enumType.getName() + "'.");
            }

            if(!EnumType.isValueFromEnum(enumType, (String)value))
                throw new FieldValidationException(name, value, " is not in Enum '"+ enumType.getName() + "'.");
        }
    }

    static public class InDomainFieldValidator
        extends AbstractFieldValidator
    {

        @Override
        void onValidate(final String name, final Object value, final Object... parameters)
            throws FieldValidationException
        {
            assertParamType(name, parameters, List.class);
            // contains relies on equals, so an Integer 5 is not found in a domain holding Long 5.
            List domain = (List)parameters[0];
            if(!domain.contains(value))
                throw new FieldValidationException(name, value, "is not in domain.");
        }
    }

    static public class InNamedDomainFieldValidator
        extends AbstractFieldValidator
    {

        @Override
        void onValidate(final String name, final Object value, final Object... parameters)
            throws FieldValidationException
        {
            assertParamType(name, parameters, String.class);
            String domainName = (String)parameters[0];
            // A domain name that is not found fails at this point, before the value's type is
            // checked.
            final DomainConstraintReference domainRef = lookupDomain(name, domainName);
            boolean bool = false;
            // Only these six types are accepted; a Float or a Short is rejected with the class
            // message, even if its number is in the domain.
            if(value instanceof Integer || value instanceof Double || value instanceof Long ||
                value instanceof BigDecimal || value instanceof String || value instanceof Date) {
                bool = domainRef.matchesValue(value);
            }
            else
                throw new FieldValidationException(name, value, "of class '" + value.getClass() +
                                                  "' not allowed in domain '" + domainName + "'.");
            if(!bool)
                throw new FieldValidationException(name, value, "is not in domain '" + domainName + "'.");
        }

        protected static DomainConstraintReference lookupDomain(final String fieldName, final String domainName)
            throws FieldValidationException
        {
            DomainConstraintReference domainRef = null;
            if((domainRef = RuntimeContext.getInstance().getModerator().lookupDomainConstraint(domainName))
                == null)
                throw new FieldValidationException(fieldName, "domain constraint '" + domainName +
                    "' does not exist.");
            return domainRef;
        }
    }

    static public class InRangeFieldValidator
        extends AbstractFieldValidator
    {
        @Override
        @SuppressWarnings("unchecked")
        void onValidate(final String name, final Object value, final Object... parameters)
            throws FieldValidationException
        {
            assertParamType(name, parameters, List.class);

            List range = (List)parameters[0];
            // The range is a list of Map.Entry pairs, each giving an inclusive lower and upper
            // bound; a value passes if it lies within any pair.
            if(!(value instanceof Comparable))
                throw new FieldValidationException(name, value, "of class '" + value.getClass() +
                                                    "' not comparable.");
            boolean result = false;
            for(Map.Entry<Object, Object> boundaries : (List<Map.Entry<Object, Object>>)range) {
                // With pairs (1,5) and (10,20), 7 fails both checks and throws, while 10 matches
                // the second pair and stops the loop.
                if(((Comparable)value).compareTo((Comparable)boundaries.getKey()) >= 0 &&
                    ((Comparable)value).compareTo((Comparable)boundaries.getValue()) <= 0) {
                    result = true;
                    break;
                }
            }
            if(!result)
                throw new FieldValidationException(name, value, "is out of range.");
        }
    }

    static public class InNamedRangeFieldValidator
        extends AbstractFieldValidator
    {
        @Override
        void onValidate(final String name, final Object value, final Object... parameters)
            throws FieldValidationException
        {
            assertParamType(name, parameters, String.class);
            String rangeName = (String)parameters[0];
            // Any Number or Date goes on to the named range lookup; other types are rejected with
            // their class name.
            if(value instanceof Number || value instanceof Date) {
                validateInNamedRange(name, value, rangeName);
            }
            else
                throw new FieldValidationException(name, value, "of class '" +
                    value.getClass() + "' not allowed in range '" + rangeName + "'.");
        }

        protected static void validateInNamedRange(final String fieldName, final Object value, final String rangeName)
            throws FieldValidationException
        {
            RangeConstraintReference rangeRef = null;
            if((rangeRef = RuntimeContext.getInstance().getModerator().lookupRangeConstraint(rangeName))
                == null)
                throw new FieldValidationException(fieldName, "range constraint '" + rangeName +
                    "' does not exist.");

            // The message uses the name the range object reports, not the name that was passed in.
            if (!rangeRef.matchesValue(value))
                throw new FieldValidationException(fieldName, value,
                    "is out of range '" + rangeRef.getName() + "'.");
        }
    }

    static public class PrecisionAndScaleValidator
        extends AbstractFieldValidator
    {
        @Override
        void onValidate(final String name, final Object value, final Object... parameters)
            throws FieldValidationException
        {
            // Expects exactly two Integers, max precision then max scale.
            assertParamType(name, parameters, Integer.class, Integer.class);
            Integer precision = (Integer) parameters[0];
            Integer scale = (Integer) parameters[1];
            // Non-numeric values pass without a check.
            if(!(value instanceof Number))
                return;//skipping non-number
            BigDecimal bd;
            if(value instanceof BigDecimal)
                bd = (BigDecimal)value;
            else
                bd = new BigDecimal(value.toString()) ;
            // A limit of zero or less turns that check off.
            if(precision > 0 && bd.precision() > precision){
                throw new FieldValidationException(name, value, " precision is more then max " + precision  + ".");
            }

            if(scale > 0 && bd.scale() > scale){
                throw new FieldValidationException(name, value, " scale is more then max " + scale + ".");
            }
        }
    }

    static public class RegexpFieldValidator
        extends AbstractFieldValidator
    {
        @Override
        void onValidate(final String name, final Object value, final Object... parameters)
            throws FieldValidationException
        {
            assertParamType(name, parameters, Pattern.class);
            Pattern regexpParam = (Pattern)parameters[0];
            String strValue = value.toString();
            Matcher matcher = regexpParam.matcher(strValue);
            // The first match must cover the whole string. Pattern \d+ on "12a" finds "12" and
            // fails, and pattern a|ab on "ab" finds "a" and also fails.
            if(!matcher.find() || !matcher.group().equals(strValue))
                throw new FieldValidationException(name, value, "doesn't match to regexp '" +
                    regexpParam.pattern() + "'.");
        }
    }

    static public class SemanticTypeFieldValidator
        extends AbstractFieldValidator
    {
        @Override
        void onValidate(final String name, final Object value, final Object... parameters)
                throws FieldValidationException
        {
            // parameters[0] must be a Class; this validator checks no parameter types itself.
            final Class<?> className = (Class<?>)parameters[0];
            Validator validator;

            try {
                final ValidationFactory factory = new ValidationFactory();
                validator = factory.lookupValidatorForClass(className);
                // A class with no registered validator is accepted without checks.
                if (validator != null) {
                    validator.validate(value);
                }
            }
            catch (final ValidationException ve) {
                // Each ValidationError becomes a child exception named "field/errorName", with the
                // error's value used as its error text.
                final FieldValidationException fve = new FieldValidationException(name, ve.getMessage());
                for (final ValidationError error : ve.getErrors()) {
                    fve.addFieldException(new FieldValidationException(name+"/"+error.name,
                                                                       error.value));
                }
                throw fve;
            }
        }
    }

    /**
     * Appends the position in brackets, e.g. "tags" with 3 gives "tags[3]"; map keys appear
     * through their toString.
     */
    static protected String makeArrayFieldName(final String fieldName, final Object position)
    {
        String arrayPostfix = "[" + position + "]";
        return fieldName + arrayPostfix;
    }
}
