/*
 * Server-side SL file message raiser. It hands each SL message straight to the Activator together
 * with its session instead of sending it over the network. Component and SL session names are
 * taken from the session when the raiser is built.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.SLFileMessageRaiserLocal;

class ActivatorSLFileMessageRaiserLocal extends SLFileMessageRaiserLocal {

    private Activator       activator;
    private ActivatorMFSession session;

    ActivatorSLFileMessageRaiserLocal(Activator activator, ActivatorMFSession session) {
        super(session.getComponentName(), session.getSLSessionName());
        this.activator = activator;
        this.session = session;
    }

    protected void raiseSLMessage(SLMessage message) throws FabricException {
        // Passing the session lets the Activator route the message to that session.
        activator.raiseSLMessage(message, session);
    }
}
