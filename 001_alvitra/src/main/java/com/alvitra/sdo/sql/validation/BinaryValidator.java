package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.sql.enums.SQLTypeToken;

/**
 * Binary parameter type validator.
 */
class BinaryValidator extends ABinaryValidator {

    /**
     * Initialize this validator
     *
     * @param type
     *            validator SQL type.
     */
    public BinaryValidator(SQLTypeToken type) {
        // Uses the hex-string binary rules unchanged.
        super(type);
    }
}
