/*
 * Describe command bound to the open connection: the shared describe logic runs, but the drop box
 * name and node always come from the connection's own drop box, never from the statement.
 */
package com.alvitra.sef.dropbox.dsl;

import com.alvitra.runtime.mf.operation.dropbox.AbstractDescribeDropBoxOperation;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.slex.lang.DSLStatement;

public class DescribeDropBoxInConnectionOperation extends AbstractDescribeDropBoxOperation<DropBoxConnectionService> {

    public DescribeDropBoxInConnectionOperation() {
        super(true);
    }

    @Override
    protected String getParameterName(DSLStatement definition) {
        return callable.getDropBoxName();
    }

    @Override
    protected String getParameterNodeName(DSLStatement definition) {
        return callable.getDropBoxAccessor().getDropBox().getNodeName();
    }
}
