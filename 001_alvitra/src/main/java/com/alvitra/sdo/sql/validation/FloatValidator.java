/*
 * Validates, converts and binds FLOAT parameters, reporting failures as code 5061. Values are
 * parsed with Double.parseDouble rather than as float, so checks and binding use double range and
 * precision. convertValue normalises the text through Double.toString, and setValue binds it with
 * setDouble.
 */
package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class FloatValidator extends AParameterValidator {

    public FloatValidator(SQLTypeToken type) {
        super(type);
    }


    @Override
    public void validateDefaultValue(SQLQueryParameter parameter, String defValue) throws SQLQueryValidationException {

        if (isDefaultValueIsNull(defValue)) {
            return;
        }

        try {
            // Parsed as a double, so "3.4e39" keeps its value here, while a float parse would read
            // it as Infinity.
            Double.parseDouble(defValue);

        } catch (Exception exception) {
            throwValidationException(5061, parameter, "Invalid default value (" + defValue + ").");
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
            throwValidationException(5061, parameter, "Invalid value (" + value + ").");
        }
    }


    @Override
    public String convertValue(SQLQueryParameter parameter, Object value) throws SQLQueryValidationException {

        if (value == null) {
            return null;
        }

        try {
            // The text "0.10" comes back as "0.1", and an Integer 2 as "2.0".
            return Double.toString(Double.parseDouble(value.toString()));

        } catch (Exception exception) {
            throwValidationException(5061, parameter, "Invalid value (" + value.toString() + ").");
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
        statement.setDouble(parameter.getOrdinal(), Double.parseDouble(value));
    }
}
