/*
 * Serves SOR pages over GET and POST. The path is looked up in the shared SOR registry to find a
 * page class, a new page is created, and its built response is written as HTML, a redirect or a
 * REST reply. The wrapped request is bound to the thread for the whole call.
 */
package com.alvitra.sef.network.http.server.servlet;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.authentication.AuthenticationHelper;
import com.alvitra.sef.network.http.server.html.AbstractPage;
import com.alvitra.sef.network.http.server.html.RedirectPageResponse;
import com.alvitra.sef.network.http.server.uri.UriTree;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SorServlet extends AbstractServlet
{
    public static final String VALUE_COLOR = "style=\"color:#0174DF\"";

    public void init()
    throws javax.servlet.ServletException
    {
        super.init();

        // Ensures the SOR uri registry is created.

        SorUriRegistry.instance();
    }

    public String getServletInfo()
    {
        return "SOR servlet.";
    }

    @Override
    public void doPost(HttpServletRequest request,
                       HttpServletResponse response)
           throws ServletException, IOException
    {
        doGet (request, response);
    }

    @Override
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response)
    throws ServletException, IOException
    {
        FabricHTTPRequest url = new FabricHTTPRequest(request);

        // The request is bound to the thread before any page code runs, and the finally block
        // unbinds it even when the page fails.
        FabricHTTPRequest.setThreadLocal(url);

        try
        {
            Class<?> pageClass = (Class<?>)SorUriRegistry.registry().lookup(url);

            if (pageClass == null)
                throw new ServletErrorNotFound(url.getUri());

            // The page needs a no-argument constructor. A registered class that is not an
            // AbstractPage fails the cast and is replied with the SOR prefix.
            AbstractPage page = (AbstractPage)pageClass.newInstance();

            // Login requests are initialised without a fabric connection, so
            // getFabricConnectionOrThrowException is never called for them.
            if(AuthenticationHelper.isSorLoginRequest(request))
            {
                page.init(RuntimeContext.getInstance(), null, url);
            }
            else
            {
                page.init(RuntimeContext.getInstance(), getFabricConnectionOrThrowException(request), url);
            }

            Object pageResponse = page.buildResponse(url);

            if (pageResponse instanceof String)
            {
                response.setContentType("text/html");
                response.getOutputStream().print(pageResponse.toString());
            }
            else if(pageResponse instanceof RedirectPageResponse)
            {
                response.sendRedirect(((RedirectPageResponse)pageResponse).getUrl());
            }
            else
            {
                // A response that is neither a string nor a redirect is written as a REST reply.
                RestResponse.build(pageResponse).reply(url, response);
            }
        }
        catch (UriTree.UriException e)
        {
            RestErrorResponse.build(new ServletErrorInvalidUri("Invalid Uri.", e)).reply(url, response);
        }
        catch (ServletErrorNotFound e)
        {
            // An unknown path gets a plain 404 from sendError instead of a REST error body.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        catch (Exception e)
        {
            // Any other failure, including one from page creation or building, is replied with the
            // SOR prefix.
            RestErrorResponse.build("SOR", e).reply(url,response);
        }
        finally
        {
            FabricHTTPRequest.unsetThreadLocal(url);
        }
    }
}
