/*
 * Asks the service to cancel all requests it is currently handling. The command takes no
 * parameters and returns a confirmation message as soon as the request is made.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.service.mf.operation.CancelOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class CancelOperationImpl extends AbstractServiceOperation {
    public static final String NAME = "cancel";


    public CancelOperationImpl() {
        createDSLSyntax(NAME);

        syntax.setAction("CANCEL");

        syntax.setDescription("Trying to cancel all requests currently handled by the service.");
    }

    @Override
    public SLStatement convertDslToSl(final DSLStatement statement) throws ParsingException {
        // Any statement content is ignored; a fresh CancelOperation is enough because invoke reads
        // nothing from it.
        return new CancelOperation();
    }

    @Override
    public SLResponse invoke(final SLStatement definition, final MFSession session, final long timeout) throws Exception {
        // The reply only confirms that the cancel request was sent, not that any request actually
        // stopped.
        callable.cancel();
        return new SLResponse("Cancel request sent to service.");
    }
}
