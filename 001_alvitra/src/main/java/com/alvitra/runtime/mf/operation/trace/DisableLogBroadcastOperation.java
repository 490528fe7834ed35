/*
 * Implements DISABLE LOG BROADCAST on top of the shared log broadcast base. The verb Disables
 * completes the base's description text, the ComponentName text becomes a Definition, and invoke
 * switches broadcast off through doInvoke.
 */
package com.alvitra.runtime.mf.operation.trace;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class DisableLogBroadcastOperation extends AbstractLogBroadcastOperation {
    public static final String NAME = "disable log broadcast";

    public DisableLogBroadcastOperation() {
        super(NAME, "Disables");
    }

    @Override
    public SLStatement convertDslToSl(final DSLStatement statement) throws ParsingException {
        return new Definition(statement.getParameter("ComponentName").getValue());
    }

    @Override
    public SLResponse invoke(final SLStatement statement, final MFSession session, final long timeout) throws Exception {
        return doInvoke(statement, false);
    }

    public static class Definition extends AbstractDefinition {

        public Definition(final String component) {
            super(NAME, component);
        }

        /**
         * Overrides the package-private accessor only to make it public; the returned value is
         * unchanged.
         */
        @Override
        public String getComponent() {
            return super.getComponent();
        }
    }
}
