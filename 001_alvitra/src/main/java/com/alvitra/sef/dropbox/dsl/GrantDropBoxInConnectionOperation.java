/*
 * Grants access to the dropbox bound to the current connection by reusing the shared grant/revoke
 * operation. The target name and node come from the connection, not from the statement.
 */
package com.alvitra.sef.dropbox.dsl;

import com.alvitra.runtime.mf.operation.dropbox.AbstractGrantRevokeDropBoxOperation;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.slex.lang.DSLStatement;

public class GrantDropBoxInConnectionOperation extends AbstractGrantRevokeDropBoxOperation<DropBoxConnectionService> {

    public GrantDropBoxInConnectionOperation() {
        super(true, true);
    }

    @Override
    protected String getParameterName(DSLStatement statement) {
        // The statement is ignored; the name is read from the inherited `callable` field.
        return callable.getDropBoxName();
    }

    @Override
    protected String getParameterNodeName(DSLStatement statement) {
        return callable.getDropBoxAccessor().getDropBox().getNodeName();
    }
}
