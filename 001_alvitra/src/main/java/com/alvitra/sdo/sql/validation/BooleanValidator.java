package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Boolean parameter type validator.
 */
class BooleanValidator extends AParameterValidator {

    /**
     * Initialize this validator
     *
     * @param type
     *            validator SQL type.
     */
    public BooleanValidator(SQLTypeToken type) {
        super(type);
    }

    /**
     * Validates default value as boolean value (0 or 1).
     *
     * @param parameter
     *            query parameter.
     * @param defvalue
     *            default value to validate.
     * @throws SQLQueryValidationException
     *             validation error.
     */
    public void validateDefaultValue(SQLQueryParameter parameter, String defvalue) throws SQLQueryValidationException {
        // Booleans are stored as the integers 0 or 1; true and false text are rejected.
        if (isDefaultValueIsNull(defvalue)) {
            return;
        }
        int val = 0;
        try {
            val = Integer.parseInt(defvalue);
        } catch (Exception e) {
            throwValidationException(5056, parameter, "Invalid parameter default value (" + defvalue + ").");
        }
        // Any other integer parses but is out of range and gets the same error code as unparseable
        // text.
        if (val < 0 || val > 1) {
            throwValidationException(5056, parameter, "Invalid parameter default value (" + defvalue + ").");
        }
    }

    /**
     * Validates parameter value as boolean (0 or 1).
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
        int val = 0;
        try {
            val = Integer.parseInt(value);
        } catch (Exception e) {
            throwValidationException(5056, parameter, "Invalid parameter value (" + value + ").");
        }
        if (val < 0 || val > 1) {
            throwValidationException(5056, parameter, "Invalid parameter value (" + value + ").");
        }
    }

    /**
     * Validates and converts object boolean value (0 or 1) to string.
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
            // Conversion only checks that the value is an integer; 2 passes here even though
            // validation would reject it, and a Boolean object fails.
            return Integer.toString(Integer.parseInt(objvalue.toString()));
        } catch (Exception e) {
            throwValidationException(5056, parameter, "Invalid parameter value (" + objvalue.toString() + ").");
        }
        // Only reached after the exception above, which always throws.
        return null;
    }

    /**
     * Generates default boolean value for parameter if parameter does not allow
     * nulls.
     *
     * @param parameter
     *            query parameter.
     * @return default value.
     */
    protected String generateDefaultValueImpl(SQLQueryParameter parameter) {
        // A non-nullable boolean defaults to 0, meaning false.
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
        // Any non-zero integer binds as true.
        ps.setBoolean(parameter.getOrdinal(), Integer.parseInt(value) != 0);
    }
}
