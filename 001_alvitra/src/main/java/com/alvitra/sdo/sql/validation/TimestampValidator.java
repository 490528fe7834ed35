package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * SQL TIMESTAMP data type validator
 */
class TimestampValidator extends AParameterValidator {

    //------------------------------------------------------
    //
    //  public part
    //
    //------------------------------------------------------

    /** Default format */
    public final static SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Constructor
     * @param xType sql data type token
     */
    public TimestampValidator(SQLTypeToken xType) {
        super(xType);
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
            // Timestamp.valueOf requires yyyy-[m]m-[d]d hh:mm:ss[.f...]; a date with no time part
            // fails.
            Timestamp.valueOf(xValue);
        }
        catch(Exception eXmp) {
            throwValidationException(5054, xParam, "Invalid value (" + xValue + "). Does not comply with JDBC timestamp escape format.");
        }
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
            // Unlike TimeValidator, the default is not unescaped first, so a quoted default fails
            // this parse.
            Timestamp.valueOf(xDefValue);
        }
        catch(Exception eXmp) {
            throwValidationException(5053, xParam, "Invalid default value (" + xDefValue + "). Does not comply with JDBC timestamp escape format.");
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

        if (xValue instanceof String)
            return (String)xValue;

        if (xValue instanceof Timestamp)
            return (((Timestamp)xValue).toString());

        // Order matters here because Timestamp extends Date; FORMAT writes milliseconds, e.g.
        // 2020-01-02 03:04:05.006.
        if (xValue instanceof Date)
            return (FORMAT.format((Date)xValue));

        throwValidationException(5054, xParam, "Invalid value (" + xValue.toString() + ").");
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

        // A null value is passed through unquoted; any other value is quoted as a literal.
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
        // The default is the current time, so each generation yields a different value.
        String tmp = (new Timestamp(System.currentTimeMillis())).toString();
        xParam.setDefaultValueWithoutValidation(tmp);
        return ("'" + tmp + "'");
    }

    /**
     * (com.alvitra.sdo.sql.SQLQueryParameter, java.sql.PreparedStatement, String)
     */
    @Override protected void setValue(SQLQueryParameter xParam, PreparedStatement xStmt, String xValue) throws SQLException {
        xStmt.setTimestamp(xParam.getOrdinal(), Timestamp.valueOf(xValue));
    }

} // end of TimestampValidator
