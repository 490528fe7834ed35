package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.sql.enums.SQLTypeToken;

/**
 * SQL VARCHAR_IGNORECASE data type validator
 */
class VarcharIgnorecaseValidator extends ACharValidator {

    //------------------------------------------------------
    //
    //  public part
    //
    //------------------------------------------------------

    /**
     * Constructor
     * @param xType sql data type token
     */
    public VarcharIgnorecaseValidator(SQLTypeToken xType) {
        super(xType);
    }

} // end of VarcharIgnorecaseValidator
