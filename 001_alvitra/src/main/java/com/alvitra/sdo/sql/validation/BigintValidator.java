package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Bigint type validator.
 */
class BigintValidator extends AParameterValidator {

    /**
     * Initialize this validator
     *
     * @param type
     *            validator SQL type.
     */
    public BigintValidator(SQLTypeToken type) {
        // Bigint values are kept as decimal text that must fit in a signed 64-bit long.
        super(type);
    }

    /**
     * Validates default value as bigint.
     *
     * @param parameter
     *            query parameter.
     * @param defvalue
     *            default value to validate.
     * @throws SQLQueryValidationException
     *             validation error.
     */
    public void validateDefaultValue(SQLQueryParameter parameter, String defvalue) throws SQLQueryValidationException {
        if (isDefaultValueIsNull(defvalue)) {
            return;
        }
        try {
            // Parsing checks both format and range; 9223372036854775808 fails as out of range.
            Long.parseLong(defvalue);
        } catch (Exception e) {
            throwValidationException(5059, parameter, "Invalid default value (" + defvalue + ").");
        }
    }

    /**
     * Validates parameter value as bigint.
     *
     * @param parameter
     *            query parameter.
     * @param value
     *            parameter value.
     * @throws SQLQueryValidationException
     *             validation error.
     */
    public void validateValue(SQLQueryParameter parameter, String value) throws SQLQueryValidationException {
        checkNullValue(parameter, value);
        if (isValueIsNull(value)) {
            return;
        }
        try {
            Long.parseLong(value);
        } catch (Exception e) {
            throwValidationException(5059, parameter, "Invalid value (" + value + ").");
        }
    }

    /**
     * Validates and converts object value to string.
     *
     * @param parameter
     *            query parameter.
     * @param objvalue
     *            object value to convert.
     * @returns string value.
     * @throws SQLQueryValidationException
     *             validation error.
     */
    public String convertValue(SQLQueryParameter parameter, Object objvalue) throws SQLQueryValidationException {
        if (objvalue == null) {
            return null;
        }
        try {
            // Round-tripping through a long normalises the text, so "+007" becomes "7"; decimals
            // such as 1.0 are rejected.
            return Long.toString(Long.parseLong(objvalue.toString()));
        } catch (Exception e) {
            throwValidationException(5059, parameter, "Invalid value (" + objvalue.toString() + ").");
        }
        // Only reached after the exception above, which always throws.
        return null;
    }

    /**
     * Generates default value for bigint parameter if parameter does not allow
     * nulls.
     *
     * @param parameter
     *            query parameter.
     * @return default value.
     */
    protected String generateDefaultValueImpl(SQLQueryParameter parameter) {
        parameter.setDefaultValueWithoutValidation("0");
        return "0";
    }

    /**
     * Sets parameter value to prepared statement.
     *
     * @param parameter
     *            query parameter.
     * @param ps
     *            prepared statement.
     * @param value
     *            parameter value
     * @throws SQLException
     *             failure.
     */
    protected void setValue(SQLQueryParameter parameter, PreparedStatement ps, String value) throws SQLException {
        // The value was validated earlier, so parsing here is expected to succeed.
        ps.setLong(parameter.getOrdinal(), Long.parseLong(value));
    }
}
