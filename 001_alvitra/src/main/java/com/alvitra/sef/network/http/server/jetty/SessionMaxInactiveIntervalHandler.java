/*
 * Wraps the next Jetty handler so that an existing HTTP session cannot expire while a request on
 * it is being handled. The session's inactive interval is saved and set to zero for the duration
 * of the wrapped call. Afterwards the session is touched and the saved interval is written back,
 * unless a fabric connection attached to the request has set a lease of its own. Requests already
 * marked as handled are left alone.
 */
package com.alvitra.sef.network.http.server.jetty;

import com.alvitra.sef.network.http.server.authentication.AuthenticationHelper;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.fabric.RESTServerFabricConnectionImpl;
import com.alvitra.sef.network.http.server.jetty.fabric.FabricConnectionsProvider;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;

public class SessionMaxInactiveIntervalHandler extends HandlerWrapper {

    SessionMaxInactiveIntervalHandler() {
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        if (baseRequest.isHandled()) {
            return;
        }
        // getSession(false) only looks up an existing session and never creates one.
        HttpSession session = request.getSession(false);
        if (session != null) {
            // The interval is in seconds and is saved here so the finally block can put it back.
            int maxInactiveInterval = session.getMaxInactiveInterval();
            try {
                //Temporarily set max inactive interval to 0 while the request is being handled
                session.setMaxInactiveInterval(0);
                super.handle(target, baseRequest, request, response);
            } finally {
                try {
                    //Touch the session once the request has been handled
                    AuthenticationHelper.touchSession(session);
                } catch (Exception e) {
                    // ignored, e.g. the session has been invalidated
                }
                //Restore the original interval unless the fabric connection has set its own lease period
                HTTPServerFabricConnection connection = FabricConnectionsProvider.getConnectionFromRequest(request);
                // The saved interval is restored in three cases: a REST connection still on its
                // default lease; a connection whose lease in milliseconds, divided by 1000, equals
                // the saved seconds (for example 1800000 ms against 1800 s); or no connection
                // while the interval is still 0. Otherwise whatever value was set during handling
                // stays.
                if ((connection != null && connection instanceof RESTServerFabricConnectionImpl && ((RESTServerFabricConnectionImpl) connection).isLeasPeriodIsDefault())
                        || (connection != null && connection.getLeasePeriod() / 1000 == maxInactiveInterval) || (connection == null && session.getMaxInactiveInterval() == 0)) {
                    session.setMaxInactiveInterval(maxInactiveInterval);
                }

            }
        }
    }

}
