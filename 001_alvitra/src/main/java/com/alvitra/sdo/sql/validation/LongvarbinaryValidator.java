/*
 * Takes all behaviour from ABinaryValidator; the pool also uses it for BLOB.
 */
package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.sql.enums.SQLTypeToken;

class LongvarbinaryValidator extends ABinaryValidator {

    public LongvarbinaryValidator(SQLTypeToken type) {
        super(type);
    }
}
