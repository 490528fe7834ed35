/*
 * Contract for the per-SQL-type validators that ParameterValidatorPool hands out. It covers checks
 * on default and supplied string values, conversion of Java objects to string form, escaping or
 * rendering for inline SQL, and binding into a PreparedStatement.
 */
package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;

import java.sql.PreparedStatement;
import java.util.List;

public interface IParameterValidator {

    boolean isDefaultValueIsNull(SQLQueryParameter parameter);

    boolean isValueIsNull(SQLQueryParameter parameter);

    int[] validateTypeSettings(String typeSettings, List<String> errors) throws SQLQueryValidationException;

    void validateDefaultValue(SQLQueryParameter parameter, String defValue) throws SQLQueryValidationException;

    void validateValue(SQLQueryParameter parameter, String value) throws SQLQueryValidationException;

    String convertValue(SQLQueryParameter parameter, Object value) throws SQLQueryValidationException;

    String escapeValue(SQLQueryParameter parameter);

    String renderValue(SQLQueryParameter parameter) throws SQLQueryValidationException;

    /**
     * The concrete validators shown do not define this method, renderValue or
     * generateDefaultValue. They inherit these and supply the setValue and
     * generateDefaultValueImpl hooks instead.
     */
    void prepareValue(SQLQueryParameter parameter, PreparedStatement statement) throws SQLQueryValidationException, DatabaseSQLException;

    String generateDefaultValue(SQLQueryParameter parameter);

}
