package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * SQL TIME data type validator
 */
class TimeValidator extends AParameterValidator {

    //------------------------------------------------------
    //
    //  public part
    //
    //------------------------------------------------------

    /** Default format */
    public final static SimpleDateFormat FORMAT = new SimpleDateFormat("HH:mm:ss");


    /**
     * Constructor
     * @param xType sql data type token
     */
    public TimeValidator(SQLTypeToken xType) {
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

        try {
            // Defaults may be quoted, so they are unescaped before parsing; plain values below are
            // parsed as given.
            Time.valueOf(unescape(xDefValue));
        }
        catch(Exception eXmp) {
            throwValidationException(5053, xParam, "Invalid default value (" + xDefValue + "). Does not comply with JDBC time escape format.");
        }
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

        try {
            // Time.valueOf accepts only hh:mm:ss, so "12:30" or "12:30:00.5" fails.
            Time.valueOf(xValue);
        }
        catch(Exception eXmp) {
            throwValidationException(5053, xParam, "Invalid value (" + xValue + "). Does not comply with JDBC time escape format.");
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

        // String input is returned unchecked; it is validated later through validateValue.
        if (xValue instanceof String)
            return (String)xValue;

        if (xValue instanceof Time)
            return (((Time)xValue).toString());

        // This check must follow the Time check, because Time is a subclass of Date and would
        // otherwise be formatted through FORMAT.
        if (xValue instanceof Date)
            return (FORMAT.format((Date)xValue));

        throwValidationException(5053, xParam, "Invalid value (" + xValue.toString() + ").");
        return null;
    }

    /**
     * Escape parameter value
     *
     * (com.alvitra.sdo.sql.SQLQueryParameter)
     */
    @Override public String escapeValue(SQLQueryParameter xParam) {

        if (isValueIsNull(xParam))
            return xParam.getValue();

        // Null values stay unquoted so they render as SQL NULL; any other value is wrapped in
        // single quotes.
        return ("'" + xParam.getValue() + "'");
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
        xParam.setDefaultValueWithoutValidation("00:00:01");
        // The stored default is unquoted while the returned SQL literal is quoted, e.g. 00:00:01
        // versus '00:00:01'.
        return "'00:00:01'";
    }

    /**
     * (com.alvitra.sdo.sql.SQLQueryParameter, java.sql.PreparedStatement, String)
     */
    @Override protected void setValue(SQLQueryParameter xParam, PreparedStatement xStmt, String xValue) throws SQLException {
        xStmt.setTime(xParam.getOrdinal(), Time.valueOf(xValue));
    }

} // end of TimeValidator
