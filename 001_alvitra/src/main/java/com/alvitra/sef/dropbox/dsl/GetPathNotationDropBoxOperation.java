/*
 * Reports the path notation the current dropbox connection uses. GET PATH NOTATION takes no
 * parameters, so the `Definition` carries only the operation name. `onInvoke` answers from
 * connection state alone.
 */
package com.alvitra.sef.dropbox.dsl;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class GetPathNotationDropBoxOperation extends AbstractDropBoxConnectionOperation {
    public static final String NAME = "get path notation";

    public GetPathNotationDropBoxOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("GET PATH NOTATION");
        syntax.setDescription("Returns dropbox path notation for this dropbox.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition();
    }

    @Override
    protected SLResponse onInvoke(SLStatement statement, MFSession session, DropBoxConnectionService callable, DropBoxAccessor dropBoxAccessor) throws Exception {
        // No file system is opened here; the response is just the string form of the connection's
        // notation value.
        return new SLResponse(callable.getDropBoxPathNotation().toString());
    }

    static class Definition extends AbstractSLStatement {
        protected Definition() {
            super(NAME);
        }
    }
}
