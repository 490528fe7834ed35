/*
 * Validates, converts and binds INTEGER parameters as 32-bit ints through Integer.parseInt,
 * reporting every failure as code 5062. Validation only checks that the text parses. convertValue
 * re-renders any object's toString as a canonical int string, and setValue parses again to bind it
 * with setInt.
 */
package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class IntegerValidator extends AParameterValidator {

    public IntegerValidator(SQLTypeToken type) {
        super(type);
    }

    @Override
    public void validateDefaultValue(SQLQueryParameter parameter, String defValue) throws SQLQueryValidationException {

        if (isDefaultValueIsNull(defValue)) {
            return;
        }

        try {
            // Integer.parseInt accepts a sign but no spaces or decimal point. So "+7" passes,
            // while " 7", "7.0" and "2147483648", one past Integer.MAX_VALUE, are rejected.
            Integer.parseInt(defValue);

        } catch (Exception exception) {
            throwValidationException(5062, parameter, "Invalid parameter default value (" + defValue + ").");
        }
    }

    @Override
    public void validateValue(SQLQueryParameter parameter, String value) throws SQLQueryValidationException {

        checkNullValue(parameter, value);

        if (isValueIsNull(value)) {
            return;
        }

        try {
            Integer.parseInt(value);

        } catch (Exception exception) {
            throwValidationException(5062, parameter, "Invalid parameter value (" + value + ").");
        }
    }


    @Override
    public String convertValue(SQLQueryParameter parameter, Object value) throws SQLQueryValidationException {

        if (value == null) {
            return null;
        }

        try {
            // A Long 5 gives "5". A Double 5.0 prints "5.0", fails parseInt and is rejected with
            // 5062.
            return Integer.toString(Integer.parseInt(value.toString()));

        } catch (Exception e) {
            throwValidationException(5062, parameter, "Invalid parameter value (" + value.toString() + ").");
        }

        return null;
    }


    @Override
    protected String generateDefaultValueImpl(SQLQueryParameter parameter) {
        // Stores "0" as the default without validation and returns it.
        parameter.setDefaultValueWithoutValidation("0");
        return "0";
    }


    @Override
    protected void setValue(SQLQueryParameter parameter, PreparedStatement statement, String value) throws SQLException {
        statement.setInt(parameter.getOrdinal(), Integer.parseInt(value));
    }
}
