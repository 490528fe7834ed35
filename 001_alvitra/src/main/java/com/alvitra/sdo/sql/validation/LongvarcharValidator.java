/*
 * Takes all behaviour from ACharValidator; the pool also uses it for CLOB.
 */
package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.sql.enums.SQLTypeToken;

class LongvarcharValidator extends ACharValidator {

    public LongvarcharValidator(SQLTypeToken type) {
        super(type);
    }
}
