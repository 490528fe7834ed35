/*
 * Validates, converts and binds REAL parameters as single-precision floats, reporting every
 * failure as code 5060. Validation only checks that Float.parseFloat succeeds. convertValue
 * re-renders the value through Float.toString, and setValue parses again to bind it with setFloat.
 */
package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class RealValidator extends AParameterValidator {

    public RealValidator(SQLTypeToken type) {
        super(type);
    }


    @Override
    public void validateDefaultValue(SQLQueryParameter parameter, String defValue) throws SQLQueryValidationException {

        if (isDefaultValueIsNull(defValue)) {
            return;
        }

        try {
            // Float.parseFloat does not fail on out-of-range input. "1e40" parses to Infinity and
            // "1e-50" to 0.0, so both pass.
            Float.parseFloat(defValue);

        } catch (Exception exception) {
            throwValidationException(5060, parameter, "Invalid default value (" + defValue + ").");
        }
    }


    @Override
    public void validateValue(SQLQueryParameter parameter, String value) throws SQLQueryValidationException {

        checkNullValue(parameter, value);

        if (isValueIsNull(value)) {
            return;
        }

        try {
            Float.parseFloat(value);

        } catch (Exception exception) {
            throwValidationException(5060, parameter, "Invalid value (" + value + ").");
        }
    }


    @Override
    public String convertValue(SQLQueryParameter parameter, Object value) throws SQLQueryValidationException {

        if (value == null) {
            return null;
        }

        try {
            // Round-trips through float, so precision is cut. A Double 1.23456789 becomes
            // "1.2345679".
            return Float.toString(Float.parseFloat(value.toString()));

        } catch (Exception exception) {
            throwValidationException(5060, parameter, "Invalid value (" + value.toString() + ").");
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
        statement.setFloat(parameter.getOrdinal(), Float.parseFloat(value));
    }
}
