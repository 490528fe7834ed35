package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.sql.enums.SQLTypeToken;

/**
 * SQL VARBINARY data type validator
 */
class VarbinaryValidator extends ABinaryValidator {

    //------------------------------------------------------
    //
    //  public part
    //
    //------------------------------------------------------

    /**
     * Constructor
     * @param xType sql data type token
     */
    public VarbinaryValidator(SQLTypeToken xType) {
        super(xType);
    }

} // end of VarbinaryValidator
