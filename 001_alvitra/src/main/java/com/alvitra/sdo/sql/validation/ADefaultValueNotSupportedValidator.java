package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

/**
 * Base parameter validators to handle not supported default values.
 */
abstract class ADefaultValueNotSupportedValidator extends AParameterValidator {

    /**
     * Initialize this validator
     *
     * @param type
     *            validator SQL type.
     */
    public ADefaultValueNotSupportedValidator(SQLTypeToken type) {
        // Subclasses accept only a null default; their own value checks are unaffected.
        super(type);
    }

    /**
     * Validates default value.
     *
     * @param parameter
     *            query parameter.
     * @param defvalue
     *            default value to validate.
     * @throws SQLQueryValidationException
     *             validation error.
     */
    public void validateDefaultValue(SQLQueryParameter parameter, String defvalue) throws SQLQueryValidationException {
        // Both a Java null and the literal text NULL count as no default.
        if (!isDefaultValueIsNull(defvalue)) {
            throwValidationException(5048, parameter, "Default value not supported (" + defvalue + ").");
        }
    }

}
