/*
 * Opens fabric sessions for a management node and sends activator requests to the container's
 * activator instead of the base session logic. A request counts as an activator request when its
 * accessor name starts with "Activator$". For such a request, doOpenSession builds an
 * AccessorProxyImpl from the request fields and registers it in the shared sessions map under the
 * session id. getSessionName names it "ActivatorSession" followed by a number from a per-manager
 * allocator. All other requests go unchanged to RuntimeSessionManager.
 */
package com.alvitra.tools.mnode;

import com.alvitra.Trace;
import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;
import com.alvitra.runtime.RuntimeSessionManager;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.dispatcher.AccessorProxy;
import com.alvitra.sef.dispatcher.SessionRequest;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.RequestConsumerReference;

class MNodeSessionManager extends RuntimeSessionManager {

    protected MNodeSessionManager(MNodeRuntimeContext context) {
        super(context);
    }

    @Override
    protected RequestConsumerReference doOpenSession(SessionRequest opr, ComponentReference client, String sessionId) throws Exception {
        // Fails with FabricRequestException before anything is created if the activator is not
        // ready.
        if (isForActivator(opr)) {
            if (!getContainer().activator.isReady()) {
                throw new FabricRequestException("Session with Activator is not established. Probably Activator is stopped.");
            }
            final AccessorProxy accessor = getContainer().activator.new AccessorProxyImpl(sessionId, opr.getClientName(),
                                                                                          getOwner(opr), opr.isRouted(),
                                                                                          opr.getSLSessionName(), opr.getSLSessionData());
            // Creating the consumer, storing the accessor and linking it to the client happen
            // inside one lock on this manager. Other synchronized code on the manager therefore
            // sees all three steps or none.
            synchronized (this) {
                // Local clients get the OBSERVABLE event scope and all others get INHERITED.
                RequestConsumerReference result = createSessionConsumer(opr, sessionId, accessor, isLocal(client) ? EventScope.OBSERVABLE : EventScope.INHERITED);
                sessions.put(sessionId, accessor);
                addClientSession(client, sessionId);
                Trace.logInfo(this, "Session '" + sessionId + "' opened " + inComponent());
                return result;
            }
        }
        return super.doOpenSession(opr, client, sessionId);
    }

    /**
     * Supplies the numeric suffix for activator session names. Each getSessionName call for an
     * activator request takes a new number, and that number is appended to "ActivatorSession".
     */
    protected final LongNumberAllocatorSimple activatorSessionNameAllocator = new LongNumberAllocatorSimple();

    @Override
    protected String getSessionName(SessionRequest opr) {
        return isForActivator(opr) ? "ActivatorSession" + activatorSessionNameAllocator.getNumber() : super.getSessionName(opr);
    }

    private boolean isForActivator(SessionRequest request) {
        // The match is a case-sensitive prefix test on the accessor name. "Activator$Main"
        // matches, but "activator$Main" and "Activator" do not.
        return request.getAccessorName().startsWith("Activator$");
    }

    private MNodeContainer getContainer() {
        return (MNodeContainer) context.getContainer();
    }
}
