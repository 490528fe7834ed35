/*
 * Chooses where the requested session id comes from before the standard session lookup runs.
 * Fabric and drop-box requests take it from a FabricSession query parameter and ignore cookies.
 * OData requests take it from the URI when URI session ids are enabled. Other requests are left to
 * the default behaviour of SessionHandler.
 */
package com.alvitra.sef.network.http.server.jetty;

import com.alvitra.omf.odata.v4.server.jdbc.ODataUriSessionHelper;
import com.alvitra.sef.network.http.server.authentication.AuthenticationHelper;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.session.SessionHandler;

public class JettyFabricServletSessionHandler  extends SessionHandler
{
    public static final String FABRIC_SESSION = "FabricSession";
    private static final String FABRIC_SESSION_PREFIX = FABRIC_SESSION + "=";

    @Override
    protected void checkRequestedSessionId(Request baseRequest, HttpServletRequest request)
    {
        if (AuthenticationHelper.isFabricRequest(request) || AuthenticationHelper.isDropBoxRequest(request))
        {
            String fabricSessionId = null;

            String query = request.getQueryString();
            // Cookies are switched off for these requests even when the query carries no
            // FabricSession parameter.
            baseRequest.setRequestedSessionIdFromCookie(false);

            if (query != null)
            {
                int s = query.indexOf(FABRIC_SESSION_PREFIX);
                if (s >= 0)
                {
                    // Skips past the prefix and scans to the next '&' or to the end of the query.
                    // For "a=1&FabricSession=abc&b=2" the id is "abc", and for a query ending in
                    // "FabricSession=" it is empty.
                    s += FABRIC_SESSION_PREFIX.length();
                    int i=s;
                    while (i<query.length())
                    {
                        char c = query.charAt(i);
                        if (c=='&')
                            break;
                        i++;
                    }
                    fabricSessionId = query.substring(s,i);
                }

                if (fabricSessionId != null)
                {
                    // the session id comes from the query string, so expire the session cookie
                    if (baseRequest.getCookies() != null)
                    {
                        for (Cookie cookie : baseRequest.getCookies())
                        {
                            if (cookie.getName().equalsIgnoreCase(baseRequest.getSessionManager().getSessionCookieConfig().getName()))
                            {
                                // A max age of 0 marks the session cookie as expired.
                                cookie.setMaxAge(0);
                                break;
                            }
                        }
                    }

                    // A non-empty id becomes the requested session id, and the default handling
                    // still runs afterwards. An empty id returns early, without setting any
                    // requested id here.
                    if (fabricSessionId.length() > 0)
                        baseRequest.setRequestedSessionId(fabricSessionId);

                    else
                        // empty "FabricSession": skip the default session id handling
                        return;
                }
            }
        }
        else if (ODataUriSessionHelper.isSessionIdEnabled() && AuthenticationHelper.isOdataRequest(request))
        {
            // Check for OData-style session id
            String urlSessionId = ODataUriSessionHelper.getUriSession(request);
            if (urlSessionId != null)
            {
                baseRequest.setRequestedSessionIdFromCookie(false);
                baseRequest.setRequestedSessionId(urlSessionId);
            }
        }

        super.checkRequestedSessionId(baseRequest, request);
    }
}
