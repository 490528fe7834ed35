package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * SQL TINYINT data type validator
 */
class TinyintValidator extends AParameterValidator {

    //------------------------------------------------------
    //
    //  public part
    //
    //------------------------------------------------------

    /**
     * Constructor
     * @param xType sql data type token
     */
    public TinyintValidator(SQLTypeToken xType) {
        super(xType);
    }

    /**
     * Validate default value of SQL data type token
     *
     * (com.alvitra.sdo.sql.SQLQueryParameter, String)
     */
    @Override public void validateDefaultValue(SQLQueryParameter xParam, String xDefValue) throws SQLQueryValidationException {

        if (isDefaultValueIsNull(xDefValue))
            return;

        short tmp = 0;
        try {
            tmp = Short.parseShort(xDefValue);
        }
        catch(Exception eXmp) {
            throwValidationException(5057, xParam, "Invalid default value (" + xDefValue + ").");
        }

        // The bound is ±255, wider than a signed byte; 200 and -200 pass, while 256 is rejected.
        if (tmp < -255 || tmp > 255)
            throwValidationException(5057, xParam, "Value out of range (" + xDefValue + ").");
    }

    /**
     * Validate SQL data type token value
     *
     * (com.alvitra.sdo.sql.SQLQueryParameter, String)
     */
    @Override public void validateValue(SQLQueryParameter xParam, String xValue) throws SQLQueryValidationException {

        checkNullValue(xParam, xValue);

        if (isValueIsNull(xValue))
            return;

        short tmp = 0;
        try {
            tmp = Short.parseShort(xValue);
        }
        catch(Exception eXmp) {
            throwValidationException(5057, xParam, "Invalid value (" + xValue + ").");
        }

        if (tmp < -255 || tmp > 255)
            throwValidationException(5057, xParam, "Value out of range (" + xValue + ").");
    }

    /**
     * Convert value of given SQL data type token
     *
     * (com.alvitra.sdo.sql.SQLQueryParameter, Object)
     */
    @Override public String convertValue(SQLQueryParameter xParam, Object xValue) throws SQLQueryValidationException {

        if (xValue == null)
            return null;

        try {
            // The range is not checked here, so 300 converts and is left for validateValue to
            // reject.
            return ("" + Short.parseShort(xValue.toString()));
        }
        catch(Exception eXmp) {
            throwValidationException(5057, xParam, "Invalid value (" + xValue.toString() + ").");
        }

        return null;
    }

    //------------------------------------------------------
    //
    //  protected part
    //
    //------------------------------------------------------

    /**
     * Generate default value for given application data type.
     * After default value generation it updates parameter object with generated value !
     *
     * (com.alvitra.sdo.sql.SQLQueryParameter)
     */
    @Override protected String generateDefaultValueImpl(SQLQueryParameter xParam) {
        xParam.setDefaultValueWithoutValidation("0");
        return "0";
    }

    /**
     * (com.alvitra.sdo.sql.SQLQueryParameter, java.sql.PreparedStatement, String)
     */
    @Override protected void setValue(SQLQueryParameter xParam, PreparedStatement xStmt, String xValue) throws SQLException {
        // The value is sent as a short rather than a byte, so values up to ±255 survive the
        // conversion.
        xStmt.setShort(xParam.getOrdinal(), Short.parseShort(xValue));
    }

} // end of TinyintValidator
