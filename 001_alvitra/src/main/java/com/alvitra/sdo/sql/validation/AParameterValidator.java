package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLQueryParameterMode;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Base class for query parameters validators.
 */
abstract class AParameterValidator implements IParameterValidator {

    /**
     * The SQL type this validator was built for; it decides which type settings are allowed and
     * names the type in messages for a bare parameter name.
     */
    protected SQLTypeToken type;

    /**
     * Initialize this validator
     *
     * @param type
     *            validator SQL type.
     */
    public AParameterValidator(SQLTypeToken type) {
        this.type = type;
    }

    /**
     * Converts parameter to string.
     *
     * @param parameter
     *            query parameter.
     * @return parameter string representation.
     */
    protected String toMessage(SQLQueryParameter parameter) {
        // Takes the type from the parameter itself, which may differ from this validator's own
        // type.
        return "variable '@" + parameter.getName() + "', SQL type "
                + SQLTypeToken.getTypeById(parameter.getType()).getName();
    }

    /**
     * Converts parameter to string.
     *
     * @param parametername
     *            query parameter name.
     * @return parameter string representation.
     */
    protected String toMessage(String parametername) {
        return "variable '@" + parametername + "', SQL type " + type.getName();
    }

    /**
     * Checks if parameter's default value is null.
     *
     * @param parameter
     *            query parameter.
     * @return true if parameter's value is null, false otherwise.
     */
    public boolean isDefaultValueIsNull(SQLQueryParameter parameter) {
        String defvalue = parameter.getDefaultValue();
        // The literal text NULL, uppercase only, counts as null; "null" in lowercase does not.
        return defvalue == null || "NULL".equals(defvalue);
    }

    /**
     * Checks if parameter's value is null and parameter allows null values.
     *
     * @param parameter
     *            query parameter.
     * @param value
     *            value to validate.
     * @throws SQLQueryValidationException
     *             validation error.
     */
    protected void checkNullValue(SQLQueryParameter parameter, String value) throws SQLQueryValidationException {
        // Runs before the null short-circuit in each validateValue so a missing value on a
        // non-nullable parameter is reported rather than silently accepted.
        if (isValueIsNull(value) && !parameter.isNullable()) {
            throwValidationException(5048, parameter, "Parameter does not allow nulls.");
        }
    }

    /**
     * Checks if parameter's value is null.
     *
     * @param parameter
     *            query parameter.
     * @return true if parameter's value is null, false otherwise.
     */
    public boolean isValueIsNull(SQLQueryParameter parameter) {
        return isValueIsNull(parameter.getValue());
    }

   /**
     * Checks if value is null.
     *
     * @param value
     *            value to check.
     * @return true if value is null, false otherwise.
     */
    protected boolean isValueIsNull(String value) {
        return value == null || "NULL".equals(value);
    }


    /**
     * Checks if parameter's default value is null.
     *
     * @param defvalue
     *            default value to validate.
     * @return true if parameter's value is null, false otherwise.
     */
    protected boolean isDefaultValueIsNull(String defvalue) {
        return defvalue == null || "NULL".equals(defvalue);
    }


    /**
     * Escapes value to be used as literal.
     *
     * @param parameter
     *            query parameter.
     * @return escaped value.
     */
    public String escapeValue(SQLQueryParameter parameter) {
        return parameter.getValue();
    }

    /**
     * Renders value to be used in SQL statement. Value is escaped if it is not
     * null, otherwise the default value is used.
     *
     * @param parameter
     *           query parameter.
     * @return rendered value.
     * @throws SQLQueryValidationException
     *             validation error.
     */
    public String renderValue(SQLQueryParameter parameter) throws SQLQueryValidationException {
        // Order matters: an explicit value wins, then a declared default, and only when both are
        // absent is nullability enforced; a nullable parameter yields null here.
        if (!isValueIsNull(parameter)) {
            return escapeValue(parameter);
        } else if (!isDefaultValueIsNull(parameter)) {
            // The default is returned as written, without escaping, so it must already be a valid
            // SQL literal.
            return parameter.getDefaultValue();
        } else if (!parameter.isNullable()) {
            throwValidationException(5048, parameter, "Parameter does not allow nulls.");
        }
        return null;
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
            // OUT and INOUT parameters require a CallableStatement; a plain PreparedStatement
            // makes this cast fail.
            if (parameter.getMode() == SQLQueryParameterMode.OUT.getMode()
                    || parameter.getMode() == SQLQueryParameterMode.INOUT.getMode()) {
                // register parameter as OUT parameter.
                ((CallableStatement) ps).registerOutParameter(parameter.getOrdinal(), parameter.getType());
            }
            if (parameter.getMode() == SQLQueryParameterMode.IN.getMode()
                    || parameter.getMode() == SQLQueryParameterMode.INOUT.getMode()) {
                // Rendering gives a literal meant for SQL text, so it is unescaped back to the raw
                // value before binding.
                String value = renderValue(parameter);
                if (value != null) {
                    value = unescape(value);
                }

                if (value == null) {
                    // Null is bound with the parameter's own SQL type so drivers that need a type
                    // for nulls receive it.
                    ps.setNull(parameter.getOrdinal(), parameter.getType());
                } else {
                    setValue(parameter, ps, value);
                }
            }
        } catch (SQLException e) {
            // JDBC failures are wrapped so callers see only this module's exception types.
            throw new DatabaseSQLException(e);
        }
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
    protected abstract void setValue(SQLQueryParameter parameter, PreparedStatement ps, String value) throws java.sql.SQLException;

    /**
     * Validates parameter's type settings (precision, length).
     *
     * @param token
     *            token.
     * @param typeSettings
     *            type settings to validate.
     * @return parsed and validated parameter settings: length, precison, scale.
     * @throws SQLQueryValidationException
     *             if validation failure.
     */
    public int[] validateTypeSettings(String token, List<String> typeSettings) throws SQLQueryValidationException {
        // Result slots are length, precision, scale; zero means not given.
        int[] values = new int[] { 0, 0, 0 };

        if (typeSettings != null && !typeSettings.isEmpty()) {
            // More than two settings is always invalid; they are joined with commas only to quote
            // them back in the message.
            if (typeSettings.size() > 2) {
                StringBuffer sb = new StringBuffer();
                for (String s : typeSettings) {
                    sb.append(s).append(",");
                }
                String v = sb.toString();
                v = v.substring(0, v.length() - 1);
                throwValidationException(5048, token, "Invalid type settings '" + v + "'.");
            }
            if (typeSettings.size() == 1) {
                String v = typeSettings.get(0);
                // A single setting means length when the type allows it, otherwise precision;
                // length takes priority when both are allowed.
                if (type.allowLength()) {
                    try {
                        int length = Integer.parseInt(v);
                        if (length <= 0) {
                            // Zero and negative values are routed into the same error as
                            // unparseable text.
                            throw new Exception();
                        }
                        values[0] = length;
                    } catch (Exception e) {
                        throwValidationException(5048, token, "Invalid parameter length '" + v + "'.");
                    }
                } else if (type.allowPrecision()) {
                    try {
                        int precision = Integer.parseInt(v);
                        if (precision <= 0) {
                            throw new Exception();
                        }
                        values[1] = precision;
                    } catch (Exception e) {
                        throwValidationException(5048, token, "Invalid parameter precision '" + v + "'.");
                    }
                } else {
                    throwValidationException(5048, token, "Parameter length and precision are not supported.");
                }
            } else if (type.allowPrecision() && type.allowScale()) {
                String prec = typeSettings.get(0);
                String scale = typeSettings.get(1);
                int precision = 0;
                int scal = 0;

                try {
                    precision = Integer.parseInt(prec);
                    if (precision <= 0) {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    throwValidationException(5048, token, "Invalid parameter precision '" + prec + "'.");
                }
                try {
                    scal = Integer.parseInt(scale);
                    // Scale must be positive here, so a scale of zero is rejected as invalid.
                    if (scal <= 0) {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    throwValidationException(5048, token, "Invalid parameter scale '" + scale + "'.");
                }
                // Scale may equal precision but not exceed it; (5,5) passes, (5,6) fails.
                if (scal > precision) {
                    throwValidationException(5048, token, "Parameter scale '" + scale
                            + "' must be less or equal to precision.");
                }
                values[1] = precision;
                values[2] = scal;
            } else {
                throwValidationException(5048, token, "Parameter precision is not supported.");
            }
        }

        return values;
    }

    /**
     * Generates default value if parameter does not allow nulls.
     *
     * @param parameter
     *            query parameter.
     * @return default value.
     */
    public String generateDefaultValue(SQLQueryParameter parameter) {
        // Nullable parameters default to the text NULL and never reach the type-specific
        // generator.
        if (parameter.isNullable()) {
            return "NULL";
        }
        return generateDefaultValueImpl(parameter);
    }

    /**
     * Generates default value if parameter does not allow nulls.
     *
     * @param parameter
     *            query parameter.
     * @return default value.
     */
    protected abstract String generateDefaultValueImpl(SQLQueryParameter parameter);

    /**
     * Unescapes previously escaped value.
     *
     * @param value
     *            value to unescape
     * @return unescaped value
     */
    protected String unescape(String value) {
        if (value == null) {
            return null;
        }
        // A single-character value such as one quote satisfies both tests and yields an empty
        // string.
        if (value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1);
        } else if (value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Throws validation exception.
     *
     * @param errorCode
     *            error code.
     * @param parameter
     *            parameter to validate.
     * @message error message.
     * @throws SQLQueryValidationException
     *             validation failure.
     */
    protected void throwValidationException(int errorCode, SQLQueryParameter parameter, String message)
            throws SQLQueryValidationException {
        throw new SQLQueryValidationException(errorCode, "Invalid " + toMessage(parameter) + ". " + message);
    }

    /**
     * Throws validation exception.
     *
     * @param errorCode
     *            error code.
     * @param parametername
     *            name of parameter to validate.
     * @message error message.
     * @throws SQLQueryValidationException
     *             validation failure.
     */
    protected void throwValidationException(int errorCode, String parametername, String message)
            throws SQLQueryValidationException {
        throw new SQLQueryValidationException(errorCode, "Invalid " + toMessage(parametername) + ". " + message);
    }

}
