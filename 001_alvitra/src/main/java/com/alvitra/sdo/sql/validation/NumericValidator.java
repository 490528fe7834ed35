/*
 * Validates, converts and binds NUMERIC parameters through BigDecimal, reporting every failure as
 * code 5050. Both validation methods parse the text, then check precision and scale against the
 * parameter's limits. Each limit is enforced only when it is above zero. convertValue normalises
 * through BigDecimal.toString, and setValue binds a new BigDecimal with setBigDecimal.
 */
package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

class NumericValidator extends AParameterValidator {

    public NumericValidator(SQLTypeToken type) {
        super(type);
    }

    @Override
    public void validateDefaultValue(SQLQueryParameter parameter, String defValue) throws SQLQueryValidationException {

        if (isDefaultValueIsNull(defValue)) {
            return;
        }

        BigDecimal val = null;

        try {
            val = new BigDecimal(defValue);

        } catch (Exception exception) {
            throwValidationException(5050, parameter, ". Invalid default value (" + defValue + ").");
        }

        // With precision 5 and scale 2, "123.45" passes and "123.456" fails on precision 6.
        // "1.234" passes on precision 4 but fails on scale 3.
        if (parameter.getPrecision() > 0 && val.precision() > parameter.getPrecision()) {
            throwValidationException(5050, parameter, ". Default precision exceeds limit (" + parameter.getPrecision() + ") : " + defValue);
        }

        if (parameter.getScale() > 0 && val.scale() > parameter.getScale()) {
            throwValidationException(5050, parameter, ". Default scale exceeds limit (" + parameter.getScale() + ") : " + defValue);
        }
    }


    @Override
    public void validateValue(SQLQueryParameter parameter, String value) throws SQLQueryValidationException {

        checkNullValue(parameter, value);

        if (isValueIsNull(value)) {
            return;
        }

        BigDecimal val = null;

        try {
            val = new BigDecimal(value);

        } catch (Exception exception) {
            throwValidationException(5050, parameter, ". Invalid value (" + value + ").");
        }

        if (parameter.getPrecision() > 0 && val.precision() > parameter.getPrecision()) {
            throwValidationException(5050, parameter, ". Precision exceeds limit (" + parameter.getPrecision() + ") : " + value);
        }

        // Exponent input can give a negative scale, such as "1E+2" with scale -2, which never
        // exceeds a positive scale limit.
        if (parameter.getScale() > 0 && val.scale() > parameter.getScale()) {
            throwValidationException(5050, parameter, ". Scale exceeds limit (" + parameter.getScale() + ") : " + value);
        }
    }


    @Override
    public String convertValue(SQLQueryParameter parameter, Object value) throws SQLQueryValidationException {

        if (value == null) {
            return null;
        }

        try {
            // BigDecimal keeps trailing zeros from text, so "2.50" stays "2.50", while a Double
            // 2.50 prints as "2.5" first.
            return new BigDecimal(value.toString()).toString();

        } catch (Exception exception) {
            throwValidationException(5050, parameter, ". Invalid value (" + value.toString() + ").");
        }

        return null;
    }


    @Override
    protected String generateDefaultValueImpl(SQLQueryParameter parameter) {
        // Returns the literal "0" and, unlike the other numeric validators here, leaves the
        // parameter's stored default untouched.
        return "0";
    }

    @Override
    protected void setValue(SQLQueryParameter parameter, PreparedStatement statement, String value) throws SQLException {
        statement.setBigDecimal(parameter.getOrdinal(), new BigDecimal(value));
    }
}
