/*
 * Handles SHUTDOWN [ALL]. The optional ALL modifier becomes the all flag of a Definition. invoke
 * starts a managed thread that waits 500 ms and then calls the Activator's shutdown with that
 * flag. The empty response returns at once, before the shutdown starts.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.utils.Utils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;

class ShutdownOperation extends AbstractActivatorOperation {
    public static final String NAME = "shutdown";

    ShutdownOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("SHUTDOWN");
        syntax.addModifier(new Modifier("ALL", false).setSyntaxHintSpace());
        syntax.setDescription("Initiates shutdown of the node.");
        syntax.setSyntaxDescription("Optional parameters:\n\n   all - Also shutdowns the associated management node.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        return new Definition(dsl.existsModifier("ALL"));
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        // Because shutdown runs on its own thread after a pause, this method can return its
        // response before the node begins going down. If the call ran inline, the caller would
        // wait on the shutdown itself.
        FabricThreadManager.getInstance().createThread("FSYS:Activator.Shutdown",
                "Shutdowns the Activator.",
                () -> {
                    Utils.sleep(500);
                    ((Activator) callable).shutdown(((Definition) statement).all);
                }).start();
        return new SLResponse();
    }

    static class Definition extends AbstractSLStatement {
        /**
         * The false default is always overwritten by the constructor with whether ALL was present.
         */
        private boolean all = false;

        Definition(boolean all) {
            super(NAME);
            this.all = all;
        }

        public boolean isAll() {
            return all;
        }
    }
}
