/*
 * Static checks that sort incoming requests by URI prefix, plus reflective access to Jetty's
 * session clock. Authenticators and AuthenticationManager call the prefix tests to decide which
 * authenticator, reply style and connections provider a request gets. Most tests lowercase the URI
 * first, but the drop box, OAuth2 and delegate tests compare the raw URI, so '/DropBox' is not a
 * drop box request. The static initializer must resolve Jetty's session 'access' method before
 * touchSession can work; if it cannot, the class fails to load.
 */
package com.alvitra.sef.network.http.server.authentication;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.server.config.RealmInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.session.AbstractSession;
import org.eclipse.jetty.server.session.AbstractSessionManager;

public class AuthenticationHelper {

    /**
     * Returns true if this is request to 'security' service.
     */
    public static boolean isSecurityRequest(HttpServletRequest request) {
        return (request.getRequestURI() != null) && (request.getRequestURI().toLowerCase().startsWith("/security"));
    }

    /**
     * Returns true if this is request to Fabric 'administration' tool.
     */
    public static boolean isFabricRequest(HttpServletRequest request) {
        return (request.getRequestURI() != null) && (request.getRequestURI().toLowerCase().startsWith("/fabric"));
    }

    /**
     * Returns true if this is request to 'sor' service.
     */
    public static boolean isSorRequest(HttpServletRequest request) {
        return (request.getRequestURI() != null) && (request.getRequestURI().toLowerCase().startsWith("/sor"));
    }

    /**
     * Returns true if this is request to 'sorquilt' service.
     */
    public static boolean isSorQuiltRequest(HttpServletRequest request) {
        return (request.getRequestURI() != null) && (request.getRequestURI().toLowerCase().startsWith("/sorquilt"));
    }

    public static boolean isSorLoginRequest(HttpServletRequest request) {
        return (request.getRequestURI() != null) && (request.getRequestURI().toLowerCase().startsWith("/sor/login")
                || request.getRequestURI().toLowerCase().startsWith("/sorquilt/login"));
    }

    public static boolean isSwaggerClientGenRequest(HttpServletRequest request) {
        return (request.getRequestURI() != null) && (request.getRequestURI().toLowerCase().startsWith("/swagger/v2/client/gen"));
    }

    /**
     * Returns true if this is request to Swagger service.
     */
    public static boolean isSwaggerRequest(HttpServletRequest request) {
        // Also true for '/swagger/v2/client/gen', so isSwaggerClientGenRequest requests are a
        // subset of these.
        return (request.getRequestURI() != null) && (request.getRequestURI().toLowerCase().startsWith("/swagger/v2"));
    }

    public static boolean isSwaggerMetadataRequest(HttpServletRequest request) {
        // isSwaggerRequest has already rejected a null URI, so the repeated getRequestURI calls
        // here cannot see null.
        return AuthenticationHelper.isSwaggerRequest(request)
                && (request.getRequestURI().toLowerCase().endsWith("swagger.json") || request.getRequestURI().toLowerCase().endsWith("swagger.yaml"));
    }

    /**
     * Is it request to apikey service?
     */
    public static boolean isApiKeyRequest(HttpServletRequest request) {
        return (request.getRequestURI() != null) && (request.getRequestURI().toLowerCase().startsWith("/security/apikey"));
    }

    public static boolean isApiKeySwaggerMetadataRequest(HttpServletRequest request) {
        return AuthenticationHelper.isApiKeyRequest(request)
                && (request.getRequestURI().toLowerCase().endsWith("swagger.json") || request.getRequestURI().toLowerCase().endsWith("swagger.yaml"));
    }

    public static boolean isApiKeyTokenAuthorizeNativeRequest(HttpServletRequest request) {
        return AuthenticationHelper.isApiKeyRequest(request)
                && request.getRequestURI().toLowerCase().endsWith("/token/authorize/native");
    }

    /**
     * Is it request to 'drop box' Swagger metadata?
     */
    public static boolean isDropBoxSwaggerMetadataRequest(HttpServletRequest request) {
        return AuthenticationHelper.isDropBoxRequest(request)
                && (request.getRequestURI().toLowerCase().endsWith("swagger.json") || request.getRequestURI().toLowerCase().endsWith("swagger.yaml"));
    }

    /**
     * Identify if it is ODATA metadata request.
     */
    public static boolean isOdataMetadataRequest(HttpServletRequest request) {
        // Treats the service root, '$metadata' and a bare single-segment path as metadata. For
        // example, '/odata/v4/Orders/' is metadata and '/odata/v4/Orders/Items' is not.
        if (!AuthenticationHelper.isOdataRequest(request)) {
            return false;
        }
        // Case-insensitive strip of the '/odata/v4' prefix, e.g. '/odata/v4/Orders/' leaves
        // '/Orders/'.
        String uri = request.getRequestURI().toLowerCase().substring("/odata/v4".length());
        if (uri.length() == 0) {
            return true;
        }
        if (request.getRequestURI().toLowerCase().endsWith("$metadata")) {
            return true;
        }

        // i skips leading slashes and j backs over trailing ones. For '/Orders/', i=1 and j=6,
        // which keeps 'Orders'.
        int i = 0;
        while (i < uri.length() && uri.charAt(i) == '/') {
            i++;
        }

        int j = uri.length() - 1;
        while (j >= 0 && uri.charAt(j) == '/') {
            j--;
        }
        // Reached when the remainder is only slashes (i = length, j = -1) or one character. Either
        // way it is taken as the service root.
        if (i >= j) {
            return true;
        }
        uri = uri.substring(i, j + 1).trim(); // cut leading and tailing slashes.

        if (uri.startsWith("(S(")) {
            i = uri.indexOf("))");
            j = uri.indexOf("/");
            if (j < i) {
                return false;//This is the case when user sends uri like this 'http://{host}:{port}/odata/v4/(S(\w+))erviceName/'.
            }
            uri = uri.substring(i + 2);
            for (j = i + 2; j < uri.length() && uri.charAt(j) == '/'; j++) {
            }
            if (j == uri.length()) {
                uri = "";
            } else {
                uri = uri.substring(j + 2);
            }
        }
        // A slash left after trimming means a path below the service, e.g. 'Orders/Items', which
        // is not metadata.
        if (uri.length() != 0 && uri.indexOf("/") != -1) {
            return false;
        }
        return true;
    }

    /**
     * Returns context path of the request.
     */
    public static String getRequestContextPath(HttpServletRequest request) {
        // Fabric and drop box are tested first with their own helpers. The remaining prefixes are
        // tested case-sensitively in order, and the first match wins, so '/sorquilt/...' yields
        // '/sor'. An unmatched URI yields an empty string.
        if (AuthenticationHelper.isFabricRequest(request)) {
            return "/fabric";
        } else if (AuthenticationHelper.isDropBoxRequest(request)) {
            return "/dropbox";
        } else {
            String uri = request.getRequestURI();
            if (uri.startsWith("/exchange")) {
                return "/exchange";
            } else if (uri.startsWith("/repository")) {
                return "/repository";
            } else if (uri.startsWith("/sor")) {
                return "/sor";
            } else if (uri.startsWith("/service")) {
                return "/service";
            } else if (uri.startsWith("/ds")) {
                return "/ds";
            } else if (uri.startsWith("/odata/v4")) {
                return "/odata/v4";
            }
        }
        return "";
    }

    /**
     * Is it request to 'drop box' service?
     */
    public static boolean isDropBoxRequest(HttpServletRequest request) {
        return ((request.getRequestURI() != null) && (request.getRequestURI().startsWith("/dropbox")));
    }

    /**
     * Is it request to 'odata' node service?
     */
    public static boolean isOdataRequest(HttpServletRequest request) {
        return (request.getRequestURI() != null) && (request.getRequestURI().toLowerCase().startsWith("/odata/v4"));
    }

    /**
     * Returns true if this is request to 'oauth2' authentication service and false otherwise.
     */
    static boolean isOAuth2Request(HttpServletRequest request) {
        return (request.getRequestURI() != null) && (request.getRequestURI().startsWith("/security/oauth2"));
    }

    /**
     * Returns true if this is request to 'delegate' authentication service and false otherwise.
     */
    static boolean isDelegateRequest(HttpServletRequest request) {
        return (request.getRequestURI() != null) && (request.getRequestURI().startsWith("/security/delegate/"));
    }

    /**
     * Does request allows anonymous login.
     */
    static boolean isAnonymousRequest(HttpServletRequest request) {
        // Only the presence of the parameter counts, so '?anonymous' or '?anonymous=' with no
        // value is enough.
        return request.getParameter("anonymous") != null;
    }

    /**
     * Does realm allows anonymous login.
     */
    static boolean isAnonymousRealm(RealmInfo realmInfo) {
        // A null realm never permits anonymous login. Otherwise the realm must report that it has
        // a user named 'anonymous'.
        return realmInfo != null && realmInfo.checkUser("anonymous");
    }

    /**
     * Judge whether authentication is required.
     */
    public static boolean isAuthenticationRequired(HttpServletRequest request) {
        // True only for '/security/apikey' requests, excluding its Swagger metadata files and the
        // '/token/authorize/native' endpoint.
        return isApiKeyRequest(request) && !isApiKeySwaggerMetadataRequest(request) && !isApiKeyTokenAuthorizeNativeRequest(request);
    }

    /**
     * Holds Jetty's non-public AbstractSession.access(long) once it has been found and made
     * accessible. It is shared by every touchSession call.
     */
    private static Method accessMethod = null;

    static {
        try {
            accessMethod = AbstractSession.class.getDeclaredMethod("access", new Class[]{Long.TYPE});
            accessMethod.setAccessible(true);
        } catch (NoSuchMethodException | SecurityException ex) {
            // The lookup is rethrown unchecked, so the failure surfaces while the class
            // initializes and no caller can use a half-initialized helper.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Updates last access time of the session.
     */
    public static void touchSession(HttpSession session) {
        touchSession(session, System.currentTimeMillis());
    }

    /**
     * Updates last access time of the session.
     */
    public static void touchSession(HttpSession session, long time) {
        // Only Jetty session wrappers can be touched. Any other HttpSession is silently left
        // unchanged.
        if (session instanceof AbstractSessionManager.SessionIf) {
            try {
                // Unwraps the wrapper to the underlying AbstractSession and calls access(time),
                // which moves its last-access time forward.
                accessMethod.invoke(((AbstractSessionManager.SessionIf) session).getSession().getSession(), new Object[]{time});
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                // Reflection failures are logged and swallowed, so a failed touch never aborts the
                // request being handled.
                Trace.logError(AuthenticationHelper.class, "Failed to touch session.");
                Trace.logException(AuthenticationHelper.class, ex, true);
            }
        }
    }

}
