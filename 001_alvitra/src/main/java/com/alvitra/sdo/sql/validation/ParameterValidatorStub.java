/*
 * Fallback validator that the pool returns for types with no entry, built with a null type token.
 * Both validations accept anything, convertValue always returns null and setValue binds nothing.
 * The default is the literal "0", stored on the parameter without validation.
 */
package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class ParameterValidatorStub extends AParameterValidator {

    public ParameterValidatorStub() {
        super(null);
    }

    @Override
    public void validateDefaultValue(SQLQueryParameter parameter, String defValue) throws SQLQueryValidationException {}


    @Override
    public void validateValue(SQLQueryParameter parameter, String value) throws SQLQueryValidationException {}


    @Override
    public String convertValue(SQLQueryParameter parameter, Object value) throws SQLQueryValidationException {
        return null;
    }


    @Override
    protected String generateDefaultValueImpl(SQLQueryParameter parameter) {
        parameter.setDefaultValueWithoutValidation("0");
        return "0";
    }


    @Override
    protected void setValue(SQLQueryParameter parameter, PreparedStatement statement, String value) throws SQLException {}
}
