package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.sql.enums.SQLTypeToken;

/**
 * Char/Varchar type validator.
 */
class CharValidator extends ACharValidator {

    /**
     * Initialize this validator
     *
     * @param type
     *            validator SQL type.
     */
    public CharValidator(SQLTypeToken type) {
        // Uses the shared character rules unchanged.
        super(type);
    }
}
