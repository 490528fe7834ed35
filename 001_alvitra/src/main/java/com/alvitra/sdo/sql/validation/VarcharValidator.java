package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.sql.enums.SQLTypeToken;

/**
 * SQL VARCHAR data type validator
 */
class VarcharValidator extends ACharValidator {

    //------------------------------------------------------
    //
    //  public part
    //
    //------------------------------------------------------

    /**
     * Constructor
     * @param xType sql data type token
     */
    public VarcharValidator(SQLTypeToken xType) {
        super(xType);
    }

} // end of VarcharValidator
