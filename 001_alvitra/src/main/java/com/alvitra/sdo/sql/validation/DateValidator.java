/*
 * Validates, converts and binds DATE parameters in the JDBC date escape form that
 * java.sql.Date.valueOf parses. Validation is done by trying that parse, and failures are reported
 * as code 5052. convertValue turns String, java.sql.Date or java.util.Date objects into that text.
 * escapeValue quotes the text for inline SQL, and setValue parses it again to bind it with
 * setDate. setValue does no checking of its own, so text that never passed validateValue can make
 * it throw.
 */
package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

class DateValidator extends AParameterValidator {

    /**
     * This formatter is static and shared by every instance. It is used only by convertValue, for
     * java.util.Date values that are not java.sql.Date.
     */
    public static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public DateValidator(SQLTypeToken type) {
        super(type);
    }

    @Override
    public void validateDefaultValue(SQLQueryParameter parameter, String defValue) throws SQLQueryValidationException {

        if (isDefaultValueIsNull(defValue)) {
            return;
        }

        // Only the default goes through unescape before the parse. Runtime values in validateValue
        // are parsed exactly as given.
        try {
            Date.valueOf(unescape(defValue));

        } catch (Exception exception) {
            throwValidationException(5052, parameter,
                    "Invalid parameter default value (" + defValue + "). Does not comply with JDBC date escape format."
            );
        }
    }


    @Override
    public void validateValue(SQLQueryParameter parameter, String value) throws SQLQueryValidationException {

        checkNullValue(parameter, value);

        if (isValueIsNull(value)) {
            return;
        }

        try {
            Date.valueOf(value);

        } catch (Exception exception) {
            throwValidationException(5052, parameter,
                    "Invalid parameter value (" + value + "). Does not comply with JDBC date escape format."
            );
        }
    }


    @Override
    public String convertValue(SQLQueryParameter parameter, Object value) throws SQLQueryValidationException {

        if (value == null) {
            return null;

        } else if (value instanceof String) {
            return (String) value;

        } else if (value instanceof Date) {
            return ((Date) value).toString();

        } else if (value instanceof java.util.Date) {
            return FORMAT.format((java.util.Date) value);

        } else {
            throwValidationException(5052, parameter,
                    "Invalid parameter value (" + value.toString() + ")."
            );
        }

        return null;
    }


    @Override
    public String escapeValue(SQLQueryParameter parameter) {

        // Values judged null are returned as stored and left unquoted.
        if (isValueIsNull(parameter)) {
            return parameter.getValue();
        }

        return "'" + parameter.getValue() + "'";
    }


    @Override
    protected String generateDefaultValueImpl(SQLQueryParameter parameter) {
        parameter.setDefaultValueWithoutValidation("1970-01-01");
        return "'1970-01-01'";
    }


    @Override
    protected void setValue(SQLQueryParameter parameter, PreparedStatement statement, String value) throws SQLException {
        statement.setDate(parameter.getOrdinal(), Date.valueOf(value));
    }
}
