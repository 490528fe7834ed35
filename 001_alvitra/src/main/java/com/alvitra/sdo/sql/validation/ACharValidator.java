package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Base character parameters validators.
 */
class ACharValidator extends AParameterValidator {

    /**
     * Initialize this validator
     *
     * @param type
     *            validator SQL type.
     */
    public ACharValidator(SQLTypeToken type) {
        // Character values are stored as plain strings; length is measured in characters.
        super(type);
    }

    /**
     * Validates default value.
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
        // A declared length of zero or less means no limit is enforced.
        if (parameter.getLength() > 0 && defvalue.length() > parameter.getLength()) {
            throwValidationException(5049, parameter, "Default value (" + defvalue + ") exceeds maximum length ("
                    + parameter.getLength() + ").");
        }
    }

    /**
     * Validates parameter value.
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
        if (parameter.getLength() > 0 && value.length() > parameter.getLength()) {
            throwValidationException(5049, parameter, "Value (" + value + ") exceeds maximum length ("
                    + parameter.getLength() + ").");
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
        return objvalue.toString();
    }

    /**
     * Escapes value to be used as literal.
     *
     * @param parameter
     *            query parameter.
     * @return escaped value.
     */
    public String escapeValue(SQLQueryParameter parameter) {
        if (isValueIsNull(parameter)) {
            return parameter.getValue();
        } else {
            // Embedded single quotes are doubled so the value stays one SQL literal; O'Neil
            // renders as 'O''Neil'.
            return "'" + parameter.getValue().replace("'", "''") + "'";
        }
    }

    /**
     * Unescapes previously escaped value.
     *
     * @param value
     *            value to unescape
     * @return unescaped value
     */
    protected String unescape(String value) {
        // Requires at least two characters so a lone quote is not stripped to an out-of-range
        // substring; doubled quotes are collapsed back, reversing escapeValue.
        if (value != null && value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1).replace("''", "'");
        }
        // Falls back to the base rule, which also strips double quotes without undoing doubling.
        return super.unescape(value);
    }

    /**
     * Generates default value if parameter does not allow nulls.
     *
     * @param parameter
     *            query parameter.
     * @return default value.
     */
    protected String generateDefaultValueImpl(SQLQueryParameter parameter) {
        // A non-nullable character parameter defaults to the empty string, rendered as ''.
        parameter.setDefaultValueWithoutValidation("");
        return "''";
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
        // The string is bound as is, so any escaping must already have been removed by unescape.
        ps.setString(parameter.getOrdinal(), value);
    }
}
