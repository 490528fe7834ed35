package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.dialect.DatabaseDialectsPool;
import com.alvitra.sdo.sql.enums.SQLQueryParameterMode;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Array type validator.
 */
public class ArrayValidator extends AParameterValidator {

    /**
     * Initialize this validator
     *
     * @param type
     *            validator SQL type.
     */
    public ArrayValidator(SQLTypeToken type) {
        // Array values are checked in convertValue and parsed at binding time instead of through
        // validateValue.
        super(type);
    }

    /**
     * Default values of array parameters are not validated.
     *
     * @param parameter
     *            query parameter.
     * @param defvalue
     *            default value to validate.
     * @throws SQLQueryValidationException
     *             validation error.
     */
    public void validateDefaultValue(SQLQueryParameter parameter, String defvalue) throws SQLQueryValidationException {

    }

    /**
     * Values of array parameters are not validated.
     *
     * @param parameter
     *            query parameter.
     * @param value
     *            parameter value.
     * @throws SQLQueryValidationException
     *             validation error.
     */
    public void validateValue(SQLQueryParameter parameter, String value) throws SQLQueryValidationException {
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
        if (objvalue instanceof Array) {
            try {
                // A JDBC Array is unwrapped to its Java array before the type check.
                objvalue = ((Array) objvalue).getArray();
            } catch (SQLException e) {
                throwValidationException(5048, parameter, "Failed to get array from value.");
            }
        }
        // Primitive arrays pass this test but fail the Object[] cast below with a
        // ClassCastException.
        if (!objvalue.getClass().isArray()) {
            throwValidationException(5048, parameter, "Provided value is nor array.");
        }

        // The original array is kept on the parameter so binding can use it directly instead of
        // reparsing the text.
        parameter.setObjectValue(objvalue);

        Object[] val = (Object[]) objvalue;
        StringBuilder str = new StringBuilder();
        str.append("ARRAY[");
        for (int i = 0; i < val.length; ++i) {
            if (i > 0) {
                str.append(", ");
            }
            if (val[i] instanceof String) {
                // Only strings are quoted with doubled inner quotes; other elements use toString,
                // and a null element prints as null.
                str.append("'").append(((String) val[i]).replace("'", "''")).append("'");
            } else {
                str.append(val[i]);
            }
        }
        str.append("]");
        return str.toString();
    }

    /**
     * Prepares value to be executed as parameterized query.
     *
     * @param parameter
     *            query parameter.
     * @param ps
     *            sql prepared statement.
     * @throws SQLQueryValidationException
     *             validation error.
     * @throws DatabaseSQLException
     *             validation error.
     */
    public void prepareValue(SQLQueryParameter parameter, PreparedStatement ps) throws SQLQueryValidationException,
            DatabaseSQLException {
        try {
            if (parameter.getMode() == SQLQueryParameterMode.OUT.getMode()
                    || parameter.getMode() == SQLQueryParameterMode.INOUT.getMode()) {
                // register parameter as OUT parameter.
                ((CallableStatement) ps).registerOutParameter(parameter.getOrdinal(), parameter.getType());
            }
            if (parameter.getMode() == SQLQueryParameterMode.IN.getMode()
                    || parameter.getMode() == SQLQueryParameterMode.INOUT.getMode()) {
                Object val = parameter.getObjectValue();
                // Binding prefers the stored object, then the string value, then the default; a
                // missing default gives a null array.
                if (val == null && parameter.getValue() != null) {
                    val = parseArrayStringValue(parameter.getValue());
                }
                if (val == null) {
                    val = parseArrayStringValue(parameter.getDefaultValue());
                }
                // Array binding differs between databases, so it is delegated to the dialect for
                // this connection.
                DatabaseDialectsPool.getInstance().getDialect(ps.getConnection())
                    .setArrayParameter(parameter, val, ps);
            }
        } catch (SQLException e) {
            throw new DatabaseSQLException(e);
        }
    }

    /**
     * Parse array value in string format.
     *
     * @param value
     *            value to parse.
     * @return parsed value.
     * @throws SQLQueryValidationException
     *             if value cannot be parsed.
     */
    protected Object parseArrayStringValue(String value) throws SQLQueryValidationException {
        if (value == null) {
            return null;
        }
        value = value.trim();
        // A null text matches case-insensitively here, unlike the uppercase-only NULL check in the
        // base class.
        if (value.equalsIgnoreCase("null")) {
            return null;
        }
        if (value.equalsIgnoreCase("ARRAY[]")) {
            return new Object[0];
        }
        if (!value.startsWith("ARRAY[") || !(value.endsWith("]"))) {
            throw new SQLQueryValidationException(5048, "Failed to parse array value: " + value);
        }
        // Index 6 is the position just past the ARRAY[ prefix.
        int index = 6;
        if (value.length() <= index) {
            throw new SQLQueryValidationException(5048, "Failed to parse array value: " + value);
        }
        // Unreachable in practice for the exact text ARRAY[], already handled above; returns null
        // rather than an empty array.
        if (value.charAt(index) == ']') {
            return null;
        }
        ArrayList<Object> nvalue = new ArrayList<Object>();
        char quotechar = 0;
        StringBuffer stringvalue = new StringBuffer();
        for (; index < value.length(); ++index) {
            char c = value.charAt(index);
            // quote characters toggle quoted mode; separators inside quotes are kept
            if (c != '\'' && c != '"') {
                if (c != ',' && c != ']') {
                    stringvalue.append(c);
                } else if (quotechar == 0) {
                    // A comma or closing bracket outside quotes ends an element; the closing
                    // bracket ends the last one, so ARRAY[1, 'a,b', null] gives "1", "a,b", null.
                    String s = stringvalue.toString().trim();
                    if (s.equalsIgnoreCase("null")) {
                        s = null;
                    }
                    // Elements are stored as strings even when numeric; quotes are dropped, and an
                    // unquoted null becomes a Java null.
                    nvalue.add(s);
                    stringvalue = new StringBuffer();
                } else {
                    stringvalue.append(c);
                }
            } else if (quotechar == 0) {
                // Either quote kind opens quoted mode and any quote closes it, so a doubled quote
                // inside a string is lost rather than restored.
                quotechar = c;
            } else {
                quotechar = 0;
            }
        }
        return nvalue.toArray();
    }

    /**
     * Not used; array values are set in prepareValue.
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

    }

    /**
     * Generates default value if parameter does not allow nulls.
     *
     * @param parameter
     *            query parameter.
     * @return default value.
     */
    protected String generateDefaultValueImpl(SQLQueryParameter parameter) {
        // A non-nullable array defaults to an empty array, stored as text that
        // parseArrayStringValue turns into a zero-length array.
        parameter.setDefaultValueWithoutValidation("ARRAY[]");
        return "ARRAY[]";
    }

}
