package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * SQL SMALLINT data type validator
 */
class SmallintValidator extends AParameterValidator {

    //------------------------------------------------------
    //
    //  public part
    //
    //------------------------------------------------------

    /**
     * Constructor
     * @param xType sql data type token
     */
    public SmallintValidator(SQLTypeToken xType) {
        super(xType);
    }

    /**
     * Validate default value of SQL data type token
     *
     * (com.alvitra.sdo.sql.SQLQueryParameter, String)
     */
    @Override public void validateDefaultValue(SQLQueryParameter xParam, String xDefValue) throws SQLQueryValidationException {

        // A null default is accepted without parsing, so an absent default never raises an error.
        if (isDefaultValueIsNull(xDefValue))
            return;

        short tmp = 0;
        try {
            // The parsed result is discarded; the parse only proves the text fits a Java short
            // (-32768 to 32767), so "40000" or "1.5" is rejected.
            tmp = Short.parseShort(xDefValue);
        }
        catch(Exception eXmp) {
            throwValidationException(5058, xParam, "Invalid default value (" + xDefValue + ").");
        }
    }

    /**
     * Validate SQL data type token value
     *
     * (com.alvitra.sdo.sql.SQLQueryParameter, String)
     */
    @Override public void validateValue(SQLQueryParameter xParam, String xValue) throws SQLQueryValidationException {

        // The null check runs first so that a null value on a parameter that forbids it is
        // reported before the early return below.
        checkNullValue(xParam, xValue);

        if (isValueIsNull(xValue))
            return;

        short tmp = 0;
        try {
            tmp = Short.parseShort(xValue);
        }
        catch(Exception eXmp) {
            throwValidationException(5058, xParam, "Invalid value (" + xValue + ").");
        }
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
            // Re-rendering through Short normalises the text, so an input of "+007" comes back as
            // "7".
            return Short.toString(Short.parseShort(xValue.toString()));
        }
        catch(Exception eXmp) {
            throwValidationException(5058, xParam, "Invalid value (" + xValue.toString() + ").");
        }

        // Reached only when the validation exception does not propagate; a caller then receives
        // null.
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
        // The parameter is updated here, as well as returning the value, so the default is stored
        // without going back through validation.
        xParam.setDefaultValueWithoutValidation("0");
        return "0";
    }

    /**
     * (com.alvitra.sdo.sql.SQLQueryParameter, java.sql.PreparedStatement, String)
     */
    @Override protected void setValue(SQLQueryParameter xParam, PreparedStatement xStmt, String xValue) throws SQLException {
        // The value is expected to have passed validateValue already; unparsable text throws
        // NumberFormatException here.
        xStmt.setShort(xParam.getOrdinal(), Short.parseShort(xValue));
    }

} // end of SmallintValidator
