/*
 * Validates, converts and binds DOUBLE parameters by parsing them with Double.parseDouble,
 * reporting every failure as code 5051. Validation only checks that the text parses. convertValue
 * also normalises the text to Double.toString form, and setValue parses it once more to bind it
 * with setDouble.
 */
package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class DoubleValidator extends AParameterValidator {

    public DoubleValidator(SQLTypeToken type) {
        super(type);
    }

    @Override
    public void validateDefaultValue(SQLQueryParameter parameter, String defValue) throws SQLQueryValidationException {

        if (isDefaultValueIsNull(defValue)) {
            return;
        }

        try {
            // Double.parseDouble trims surrounding whitespace and accepts "NaN", "Infinity" and
            // "1e400", the last parsing to Infinity. All of these pass.
            Double.parseDouble(defValue);

        } catch (Exception exception) {
            throwValidationException(5051, parameter, "Invalid parameter default value (" + defValue + ").");
        }
    }


    @Override
    public void validateValue(SQLQueryParameter parameter, String value) throws SQLQueryValidationException {

        checkNullValue(parameter, value);

        if (isValueIsNull(value)) {
            return;
        }

        try {
            Double.parseDouble(value);

        } catch (Exception exception) {
            throwValidationException(5051, parameter, "Invalid parameter value (" + value + ").");
        }
    }


    @Override
    public String convertValue(SQLQueryParameter parameter, Object value) throws SQLQueryValidationException {

        if (value == null) {
            return null;
        }

        try {
            // Normalises through a double, so an Integer 5 gives "5.0" and the text "1e3" gives
            // "1000.0".
            return Double.toString(Double.parseDouble(value.toString()));

        } catch (Exception exception) {
            throwValidationException(5051, parameter, "Invalid parameter value (" + value.toString() + ").");
        }

        return null;
    }


    @Override
    protected String generateDefaultValueImpl(SQLQueryParameter parameter) {
        // Stores "0" as the default without validation and returns the same literal.
        parameter.setDefaultValueWithoutValidation("0");
        return "0";
    }

    @Override
    protected void setValue(SQLQueryParameter parameter, PreparedStatement statement, String value) throws SQLException {
        statement.setDouble(parameter.getOrdinal(), Double.parseDouble(value));
    }
}
