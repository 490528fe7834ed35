package com.alvitra.sdo.sql.validation;

import com.alvitra.Trace;
import org.hsqldb.lib.StringConverter;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Base binary type validator.
 */
public class ABinaryValidator extends AParameterValidator {

    /**
     * Initialize this validator
     *
     * @param type
     *            validator SQL type.
     */
    public ABinaryValidator(SQLTypeToken type) {
        // Binary values travel as hex strings; the byte form exists only when bound to a
        // statement.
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
        // The declared length counts bytes while the value is hex text of two characters per byte,
        // so the limit is checked on half the string length; with length 4, "0A0B0C0D0E" (10
        // chars, 5 bytes) fails.
        if (parameter.getLength() > 0 && defvalue.length() / 2 > parameter.getLength()) {
            // The message reports the limit in hex characters, length times two, to match the form
            // of the value shown.
            throwValidationException(5049, parameter, "Default value (" + defvalue + ") exceeds maximum length ("
                    + (parameter.getLength() * 2) + ").");
        }
        // Length is checked before the hex content, so an over-long string is reported as too long
        // even if it is also not hex.
        validateHexString(parameter, defvalue);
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
        // Same byte-versus-hex-character rule as for default values: an odd-length string is
        // measured by integer division, so "ABC" counts as one byte.
        if (parameter.getLength() > 0 && value.length() / 2 > parameter.getLength()) {
            throwValidationException(5049, parameter, "Value (" + value + ") exceeds maximum length ("
                    + (parameter.getLength() * 2) + ").");
        }
        validateHexString(parameter, value);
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
        // Only byte arrays are accepted; any other type, including a hex string, is rejected here.
        if (!(objvalue instanceof byte[])) {
            throwValidationException(5049, parameter, "Expected object of type byte[] for binary column.");
        }
        return StringConverter.byteArrayToHexString((byte[]) objvalue);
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
            // Hex digits contain no quote, so the value is wrapped without doubling quotes.
            return "'" + parameter.getValue() + "'";
        }
    }

    /**
     * Generates default value if parameter does not allow nulls.
     *
     * @param parameter
     *            query parameter.
     * @return default value.
     */
    protected String generateDefaultValueImpl(SQLQueryParameter parameter) {
        // A non-nullable binary parameter defaults to a single zero byte, stored unquoted while
        // the quoted form is returned for rendering.
        parameter.setDefaultValueWithoutValidation("00");
        return "'00'";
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
        try {
            // A conversion failure is only logged; the parameter is then left unbound and the
            // statement fails or runs without it later.
            ps.setBytes(parameter.getOrdinal(), StringConverter.hexStringToByteArray(value));
        } catch (IOException e) {
            Trace.logError(this, "Failed to set parameter " + parameter.getName() + " to value " + value + ": "
                    + e.getMessage());
        }
    }

    /**
     * Validates hex string value.
     *
     * @param parameter
     *            query parameter.
     * @param value
     *            string to validate.
     * @throws SQLQueryValidationException
     *             string is not hex value.
     */
    protected void validateHexString(SQLQueryParameter parameter, String value) throws SQLQueryValidationException {
        try {
            // A string that fails hex parsing is turned into validation error 5049 carrying the
            // converter's message; the bytes themselves are not needed here.
            StringConverter.hexStringToByteArray(value);
        } catch (IOException e) {
            throwValidationException(5049, parameter, "Value (" + value + ") is not hex string: " + e.getMessage());
        }
    }
}
