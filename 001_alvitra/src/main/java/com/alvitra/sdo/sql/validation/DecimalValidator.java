/*
 * Validates, converts and binds DECIMAL parameters through BigDecimal, reporting every failure as
 * code 5055. Both validation methods parse the text and then enforce the parameter's precision and
 * scale limits. Each limit applies only when it is above zero. convertValue normalises any
 * object's toString through BigDecimal. setValue builds a new BigDecimal for setBigDecimal, which
 * throws NumberFormatException on text that was never validated.
 */
package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

class DecimalValidator extends AParameterValidator {

    public DecimalValidator(SQLTypeToken type) {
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
            throwValidationException(5055, parameter, "Invalid parameter default value (" + defValue + ").");
        }

        // For example, "12.345" has precision 5 and scale 3, so it fails here when the precision
        // limit is 4. With a limit of 0 the check is skipped.
        if (parameter.getPrecision() > 0 && val.precision() > parameter.getPrecision()) {
            throwValidationException(5055, parameter, "Default precision exceeds limit (" + parameter.getPrecision() + ") : " + defValue + ".");
        }

        if (parameter.getScale() > 0 && val.scale() > parameter.getScale()) {
            throwValidationException(5055, parameter, "Default scale exceeds limit (" + parameter.getScale() + ") : " + defValue + ".");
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
            throwValidationException(5055, parameter, "Invalid parameter value (" + value + ").");
        }

        if (parameter.getPrecision() > 0 && val.precision() > parameter.getPrecision()) {
            throwValidationException(5055, parameter, "Precision exceeds limit (" + parameter.getPrecision() + ") : " + value + ".");
        }

        // Trailing zeros count toward scale. "1.50" has scale 2, so it fails a scale limit of 1
        // even though its value fits.
        if (parameter.getScale() > 0 && val.scale() > parameter.getScale()) {
            throwValidationException(5055, parameter, "Scale exceeds limit (" + parameter.getScale() + ") : " + value + ".");
        }
    }


    @Override
    public String convertValue(SQLQueryParameter parameter, Object value) throws SQLQueryValidationException {

        if (value == null) {
            return null;
        }

        try {
            // Normalises through BigDecimal, so an Integer 5 gives "5" and the text "1E3" comes
            // back as "1E+3".
            return new BigDecimal(value.toString()).toString();

        } catch (Exception exception) {
            throwValidationException(5055, parameter, "Invalid parameter value (" + value.toString() + ").");
        }

        return null;
    }


    @Override
    protected String generateDefaultValueImpl(SQLQueryParameter parameter) {
        // Stores "0" on the parameter without running validateDefaultValue, then returns the same
        // literal.
        parameter.setDefaultValueWithoutValidation("0");
        return "0";
    }

    @Override
    protected void setValue(SQLQueryParameter parameter, PreparedStatement statement, String value) throws SQLException {
        statement.setBigDecimal(parameter.getOrdinal(), new BigDecimal(value));
    }
}
