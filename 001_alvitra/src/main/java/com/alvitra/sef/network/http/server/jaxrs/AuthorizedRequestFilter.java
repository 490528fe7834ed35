/*
 * A JAX-RS request filter bound by name through AuthorizedRequestFilterAnnotation, so it runs only
 * for resources or methods that carry that annotation. It rejects the request when no fabric
 * connection can be obtained or when the connection's user is "anonymous".
 */
package com.alvitra.sef.network.http.server.jaxrs;

import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.AbstractServlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

@Provider
@AuthorizedRequestFilterAnnotation
public class AuthorizedRequestFilter implements ContainerRequestFilter
{
    /**
     * The JAX-RS runtime injects the current servlet request into this field.
     */
    @Context
    private HttpServletRequest httpRequest;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException
    {
        // Any exception, including a failure to obtain the connection, becomes a
        // NotAuthorizedException carrying the original message.
        try
        {
            HTTPServerFabricConnection sefConnection = AbstractServlet.getFabricConnectionOrThrowException(httpRequest);
            if (sefConnection.getUserName().equals("anonymous"))
                throw new Exception("Anonymous user not allowed to perform this operation.");
        }
        catch (Exception exception)
        {
            throw new NotAuthorizedException(exception.getMessage());
        }
    }
}
