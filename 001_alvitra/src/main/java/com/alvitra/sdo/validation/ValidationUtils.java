package com.alvitra.sdo.validation;

import com.alvitra.sdo.excp.ValidationException;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Generic field validation utility class. Validates provided
 * field value against:
 * <ul>
 * <li>maximum length constraint
 * <li>Enum constraint, where value must match enum value
 * <li>domain constraint, where value must match value from list
 * <li>range constraint, where value must be within a range
 * <li>regular expressions constraint, where value must match regular expression
 * <li>constraint on precision and scale in case of decimal number types
 * </ul>
 *
 */
public class ValidationUtils {
    /**
     * Validate object field value by semantic type if provided field value class has associated validator and throw
     * {@link FieldValidationException} on violation.
     *
     * @param fieldName Name of the field for which to perform the validation
     * @param fieldValue field value for validation
     * @param fieldValueClass class of the field or element for collections
     * @throws Exception in case of validation failure
     */
    public static void validate(String fieldName, Object fieldValue, Class<?> fieldValueClass) throws Exception {
        // The validator is picked by the runtime shape of fieldValue. The semantic type validator
        // is passed in as the one applied to each value.
        ValidationClasses.AbstractFieldValidator.createValidator(fieldValue, new ValidationClasses.SemanticTypeFieldValidator()).validate(fieldName, fieldValue, fieldValueClass);
    }

    /**
     * Validate dictionary field value by semantic type on both key and value if provided field
     * value class has associated validator and throw {@link FieldValidationException} on violation.
     *
     * @param fieldName Name of the field for which to perform the validation
     * @param fieldValue field value for validation
     * @param fieldKeyClass class of the field key
     * @param fieldValueClass class of the field value
     * @throws Exception in case of validation failure
     */
    public static void validate(String fieldName, Object fieldValue, Class<?> fieldKeyClass, Class<?> fieldValueClass) throws Exception {
        // Variant for dictionaries: the key and value classes are checked separately.
        ValidationClasses.AbstractFieldValidator.createValidator(fieldValue, new ValidationClasses.SemanticTypeFieldValidator()).validate(fieldName, fieldValue, fieldKeyClass, fieldValueClass);
    }

    /**
     * Validates that value is not null and throw {@link FieldValidationException} on violation.
     *
     * @param fieldName Name of the field for which to perform the validation
     * @param fieldValue field value for validation
     * @throws Exception in case of validation failure
     */
    public static void validateNotNull(String fieldName, Object fieldValue) throws Exception {
        (new ValidationClasses.NotNullFieldValidator()).validate(fieldName, fieldValue);
    }

    /**
     * Validates that enum value is in enum and throw {@link FieldValidationException} on violation.
     *
     * @param fieldName Name of the field for which to perform the validation
     * @param fieldValue field value for validation
     * @param enumClass class of the enum
     * @throws Exception in case of validation failure
     */
    public static void validateEnum(String fieldName, Object fieldValue, Class<?> enumClass) throws Exception {
        // Like the other single-rule checks, this goes through createValidator, so collection
        // values are handled by the same dispatch.
        ValidationClasses.AbstractFieldValidator.createValidator(fieldValue, new ValidationClasses.InEnumFieldValidator()).validate(fieldName, fieldValue, enumClass);
    }

    /**
     * Validates that value is within domain and throw {@link FieldValidationException} on violation.
     *
     * @param fieldName Name of the field for which to perform the validation
     * @param fieldValue field value for validation
     * @param domain domain in which value must be
     * @throws Exception in case of validation failure
     */
    public static void validateInDomain(String fieldName, Object fieldValue, List domain) throws Exception {
        ValidationClasses.AbstractFieldValidator.createValidator(fieldValue, new ValidationClasses.InDomainFieldValidator()).validate(fieldName, fieldValue, domain);
    }

    /**
     * Validates that value is within range and throw {@link FieldValidationException} on violation.
     *
     * @param fieldName Name of the field for which to perform the validation
     * @param fieldValue field value for validation
     * @param range range in which value must be
     * @throws Exception in case of validation failure
     */
    public static void validateInRange(String fieldName, Object fieldValue, List range) throws Exception {
        ValidationClasses.AbstractFieldValidator.createValidator(fieldValue, new ValidationClasses.InRangeFieldValidator()).validate(fieldName, fieldValue, range);
    }

    /**
     * Validates that value matches specified regular expression given as compiled pattern and throw
     * {@link FieldValidationException} on violation.
     *
     * @param fieldName Name of the field for which to perform the validation
     * @param fieldValue field value for validation
     * @param pattern compiled regular expression pattern
     * @throws Exception in case of validation failure
     */
    public static void validateRegexp(String fieldName, Object fieldValue, Pattern pattern) throws Exception {
        ValidationClasses.AbstractFieldValidator.createValidator(fieldValue, new ValidationClasses.RegexpFieldValidator()).validate(fieldName, fieldValue, pattern);
    }

    /**
     * Validates that value is within domain with given name and throw {@link FieldValidationException} on violation.
     *
     * @param fieldName Name of the field for which to perform the validation
     * @param fieldValue field value for validation
     * @param domainName name of the domain in which value must be
     * @throws Exception in case of validation failure
     */
    public static void validateInNamedDomain(String fieldName, Object fieldValue, String domainName) throws Exception {
        ValidationClasses.AbstractFieldValidator.createValidator(fieldValue, new ValidationClasses.InNamedDomainFieldValidator()).validate(fieldName, fieldValue, domainName);
    }

    /**
     * Validates that value is within range with given name and throw {@link FieldValidationException} on violation.
     *
     * @param fieldName Name of the field for which to perform the validation
     * @param fieldValue field value for validation
     * @param rangeName name of the range in which value must be
     * @throws Exception in case of validation failure
     */
    public static void validateInNamedRange(String fieldName, Object fieldValue, String rangeName) throws Exception {
        ValidationClasses.AbstractFieldValidator.createValidator(fieldValue, new ValidationClasses.InNamedRangeFieldValidator()).validate(fieldName, fieldValue, rangeName);
    }

    /**
     * Validates decimal numeric value constraints on precision and scale and throw {@link FieldValidationException} on violation.
     *
     * @param fieldName Name of the field for which to perform the validation
     * @param fieldValue field value for validation
     * @param precision column precision: the total number of digits before and after the decimal point
     * @param scale column scale: the number of digits after the decimal point
     * @throws Exception in case of validation failure
     */
    public static void validatePrecisionAndScale(String fieldName, Object fieldValue, int precision, int scale) throws Exception {
        ValidationClasses.AbstractFieldValidator.createValidator(fieldValue, new ValidationClasses.PrecisionAndScaleValidator()).validate(fieldName, fieldValue, precision, scale);
    }

    /**
     * Validates that length of the provided string is less or equal to maximum allowed length and throw
     * {@link FieldValidationException} on violation.
     *
     * @param fieldName Name of the field for which to perform the validation
     * @param value field value for validation
     * @param length maximum allowed length of the value
     * @throws Exception in case of validation failure
     */
    public static void validateLength(String fieldName, String value, int length) throws Exception {
        // A null value always passes; null checks belong to validateNotNull.
        if (value == null) {
            return;
        }
        // The limit is inclusive. With length 3, "abc" passes and "abcd" fails.
        if (value.length() > length) {
            throw new FieldValidationException(fieldName, value, "exceed maximum allowed length(" + length + ").");
        }
    }

    /**
     * Validates that length of the provided bytes is less or equal to maximum allowed length and throw
     * {@link FieldValidationException} on violation.
     *
     * @param fieldName Name of the field for which to perform the validation
     * @param value field value for validation
     * @param length maximum allowed length of the value
     * @throws Exception in case of validation failure
     */
    public static void validateLength(String fieldName, byte[] value, int length) throws Exception {
        // A null array passes. The count is in bytes, not characters.
        if (value == null) {
            return;
        }
        if (value.length > length) {
            throw new FieldValidationException(fieldName, value, "exceed maximum allowed length(" + length + ").");
        }
    }

    /**
     * Validates that length of the provided byte arrays is less or equal to maximum allowed length and throw
     * {@link FieldValidationException} on violation.
     *
     * @param fieldName Name of the field for which to perform the validation
     * @param value field value for validation
     * @param length maximum allowed length of the value
     * @throws Exception in case of validation failure
     */
    public static void validateLength(String fieldName, byte[][] value, int length) throws Exception {
        // Only the outer array length is counted; the sizes of the inner arrays are not checked.
        if (value == null) {
            return;
        }
        if (value.length > length) {
            throw new FieldValidationException(fieldName, value, "exceed maximum allowed length(" + length + ").");
        }
    }

    /**
     * Validates that size of the provided list is less or equal to maximum allowed size and throw
     * {@link FieldValidationException} on violation.
     *
     * @param fieldName Name of the field for which to perform the validation
     * @param value field value for validation
     * @param length maximum allowed size of the value
     * @throws Exception in case of validation failure
     */
    public static void validateLength(String fieldName, List value, int length) throws Exception {
        // Counts elements, not content length. A null list passes, and an empty list always passes
        // for a non-negative limit.
        if (value == null) {
            return;
        }
        if (value.size() > length) {
            // Unlike the string and byte variants, the offending value is not included in the
            // exception.
            throw new FieldValidationException(fieldName, "list size exceed maximum allowed size (" + length + ").");
        }
    }

    /**
     * Validates that size of the provided array is less or equal to maximum allowed size and throw
     * {@link FieldValidationException} on violation.
     *
     * @param fieldName Name of the field for which to perform the validation
     * @param value field value for validation
     * @param length maximum allowed size of the value
     * @throws Exception in case of validation failure
     */
    public static void validateLength(String fieldName, Object[] value, int length) throws Exception {
        // A null array passes. The limit is on the element count only.
        if (value == null) {
            return;
        }
        if (value.length > length) {
            throw new FieldValidationException(fieldName, "array size exceed maximum allowed size (" + length + ").");
        }
    }

    /**
     * Creates the aggregate exception (code 5076) on the first failure. Pass the returned instance
     * back in on later calls so all errors collect in one exception.
     */
    public static ValidationException mergeExceptions(ValidationException validationException, Exception exception, String validatedClassFullName) {
        if (validationException == null) {
            validationException = new ValidationException(5076, "Validation of instance of class '" + validatedClassFullName + "' failed." );
        }
        addLeafErrors(validationException, exception);
        return validationException;
    }

    /**
     * Recursively flattens nested field exceptions, so only leaf errors are recorded.
     */
    protected static void addLeafErrors(ValidationException objectException, Exception exception) {
        if (exception instanceof FieldValidationException) {
            FieldValidationException fieldException = (FieldValidationException) exception;
            // A field exception with children contributes only its children's errors, not its own.
            if (fieldException.getFieldsExceptions().size() > 0) {
                for (Exception e : fieldException.getFieldsExceptions()) {
                    addLeafErrors(objectException, e);
                }
            } else {
                objectException.addError(fieldException.getFieldName(), fieldException.getError());
            }
        } else {
            // Exceptions that are not field validation errors are recorded under the fixed key
            // "NOT_A_FIELD" using their toString.
            objectException.addError("NOT_A_FIELD", exception.toString());
        }
    }
}
