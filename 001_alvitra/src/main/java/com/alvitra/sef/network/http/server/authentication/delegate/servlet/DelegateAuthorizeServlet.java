/*
 * Starts delegated login by checking the callback and provider parameters and looking up the
 * provider. It then either shows a consent page about profile tracking or redirects the browser to
 * the provider's authentication URL, followed by the code request query built from the callback.
 * The consent form posts trackingResponse, callback and provider to /security/delegate/authorize.
 * An answer of no ends in an access_denied error tied to the callback. Values echoed into the page
 * are HTML-escaped.
 */
package com.alvitra.sef.network.http.server.authentication.delegate.servlet;

import com.alvitra.sef.network.http.server.authentication.delegate.DelegateAuthenticationException;
import com.alvitra.sef.network.http.server.authentication.delegate.DelegateAuthenticationProvider;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DelegateAuthorizeServlet extends AbstractDelegateServlet
{
    
    public DelegateAuthorizeServlet()
    {
        super();
    }

    @Override
    public void onProcessRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException, DelegateAuthenticationException
    {
        String callback = req.getParameter("callback");
        // The callback is checked first because every later error is tied to it; this error has
        // none to use. An empty string counts as missing.
        if (callback == null || callback.length() == 0)
        {
            throw new DelegateAuthenticationException( 
                    "invalid_request", 
                    "Parameter 'callback' is missing.");
        }
        String providerName = req.getParameter("provider");
        // Unlike the callback, an empty provider name passes this check and is rejected only by
        // the provider lookup below.
        if (providerName == null)
        {
            throw new DelegateAuthenticationException( 
                    "invalid_request", 
                    "Parameter 'provider' is missing.",
                    null, callback);
        }
        DelegateAuthenticationProvider provider = getProviderManager().getProvider(providerName);
        if (provider == null)
        {
            throw new DelegateAuthenticationException(
                    "invalid_request", 
                    "Specified provider '" + providerName + "' not found.",
                    null, callback);
        }
        String trackingResponse = req.getParameter("trackingResponse");
        // Any letter case of no refuses the request; yes or any other non-null value goes on to
        // the provider.
        if (trackingResponse != null && trackingResponse.equalsIgnoreCase("no"))
        {
            // If the resource owner does not grant the request, redirect back to client with error code and optional state parameters:
            throw new DelegateAuthenticationException(
                    "access_denied", 
                    "User declined profile tracking request.",
                    null, callback);
        }
        // The page is shown only when tracking is configured and no answer has been posted yet.
        // For example, trackingResponse=yes with tracking on leads straight to the redirect.
        if (provider.getConfiguration().getProfileTracking() && trackingResponse == null)
        {
            redirectToTrackingPage(callback, providerName, res);
        }
        else
        {
            // The provider builds the query from the callback, and the query is appended directly
            // after the authentication URL.
            res.sendRedirect(provider.getAuthenticationUrl() + provider.getRequestCodeQuery(callback));
        }
    }

    /**
     * Writes the consent page straight to the output stream and closes it; the radio choice and
     * the hidden callback and provider fields make up the posted form.
     */
    private void redirectToTrackingPage(String callback, String providerName, HttpServletResponse res) throws IOException
    {
        ServletOutputStream answer = res.getOutputStream();
        answer.println("<html>");
        answer.println("<head><title>AlviTra profile tracking page</title></head>");
        answer.println("<body>");
        answer.println("<h3>Are you agree with profile tracking?</h3>");
        answer.println("<form id=\"loginform\" action=\"/security/delegate/authorize\" method=\"post\">");
        answer.println("<input type=\"radio\" name=\"trackingResponse\" value=\"yes\"> Yes<Br>");
        answer.println("<input type=\"radio\" name=\"trackingResponse\" value=\"no\"> No<Br>");
        addHiddenField("callback", callback, answer);
        addHiddenField("provider", providerName, answer);
        answer.println("<input type=\"submit\" name=\"submit\" id=\"submit\"/>");
        answer.println("</form>");
        answer.println("</body>");
        answer.println("</html>");
        answer.close();
    }
    
    protected void addHiddenField(String name, String value, ServletOutputStream answer) throws IOException
    {
        // A null value writes no field at all, so the posted form would then lack that parameter.
        if (value == null)
            return;
        StringBuilder builder = new StringBuilder();
        builder.append("<input type=\"hidden\" ");
        builder.append("id=\"").append(name).append("\" ");
        builder.append("name=\"").append(name).append("\" ");
        // Only the value is escaped; the name is written as given, and both callers pass fixed
        // names.
        builder.append("value=\"").append(escapeHtml(value)).append("\"/>");
        answer.println(builder.toString());
    }

    // escapes request supplied text before it is written into an HTML attribute
    private static String escapeHtml(String value)
    {
        // Example: the value a"b&c becomes a&quot;b&amp;c, so the value cannot end the attribute
        // early or open a tag.
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&':  escaped.append("&amp;");  break;
                case '<':  escaped.append("&lt;");   break;
                case '>':  escaped.append("&gt;");   break;
                case '"':  escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;");  break;
                default:   escaped.append(c);
            }
        }
        return escaped.toString();
    }

}
