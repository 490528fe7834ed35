/*
 * Help operation whose converted statement is always marked complex, while a direct call to invoke
 * throws.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.HelpOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

class SLSessionHelpOperation extends HelpOperation<GenericSLSession> {

    SLSessionHelpOperation() {
        super();
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        // Assumes the parent conversion returns a HelpOperation.Definition; any other result fails
        // the cast.
        HelpOperation.Definition definition = ((HelpOperation.Definition) super.convertDslToSl(dslStatement));
        definition.setComplex();
        return definition;
    }

    @Override
    public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
        // Throws on every call, so help statements cannot be run through this method.
        throw new RuntimeException("This method must not be invoked directly!");
    }
}
