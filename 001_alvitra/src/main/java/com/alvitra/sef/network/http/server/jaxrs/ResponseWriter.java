/*
 * Turns a JAX-RS Response into servlet output. It copies the response cookies, then writes the
 * entity through a chosen MessageBodyWriter, redirects, or sends an error status, and finally
 * flushes the servlet output stream. The servlet response, the request headers and, when present,
 * the matched MethodModel all come from the InjectionContext passed to write. Writer lookups go
 * through the WsModel given at construction. neogatiateAccepts narrows the resource's produced
 * types to those the request accepts before any writer is tried.
 */
package com.alvitra.sef.network.http.server.jaxrs;

import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContext;
import com.alvitra.sef.network.http.server.jaxrs.models.MethodModel;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * Write a response
 */
public class ResponseWriter {

    /**
     * Source of both the media-type specific writers and the default writer, set in the
     * constructor.
     */
    private WsModel model;

    public ResponseWriter(WsModel model) {

        this.model = model;
    }

    public void write(InjectionContext context, Response response) throws WebApplicationException, IOException {

        HttpServletResponse servletResponse = context.get(HttpServletResponse.class);
        // A null response only flushes what is already buffered; no status or cookies are set.
        if(response == null) {
            servletResponse.getOutputStream().flush();
            return;
        }

        if(response.getCookies() != null) {
            response.getCookies().entrySet().forEach(e-> {
                Cookie cookie = new Cookie(e.getKey(), e.getValue().getValue());
                cookie.setPath(e.getValue().getPath());
                cookie.setComment(e.getValue().getComment());
                cookie.setSecure(e.getValue().isSecure());
                cookie.setMaxAge(e.getValue().getMaxAge());
                cookie.setHttpOnly(e.getValue().isHttpOnly());
                // The domain is copied only when present, so the servlet container's default
                // applies otherwise.
                if(e.getValue().getDomain() != null) {
                    cookie.setDomain(e.getValue().getDomain());
                }
                servletResponse.addCookie(cookie);
            });
        }



        if(response.getEntity() != null) {
            // The status is set before the body because writing to the output stream can commit
            // the response, after which the status can no longer change.
            servletResponse.setStatus(response.getStatus());
            MessageBodyWriter writer = null;
            MediaType responseMediaType = null;
            List<MediaType> requestAccepts = context.get(HttpHeaders.class).getAcceptableMediaTypes();
            // Without a matched MethodModel nothing is produced, so negotiation yields an empty
            // list and only the default writer with its fallback media type can serve the entity.
            List<MediaType> resourceProduces = context.exists(MethodModel.class)?
                    context.get(MethodModel.class).getMergedProduces():
                    Collections.emptyList();

            List<MediaType> neogatiateMediaType = neogatiateAccepts(requestAccepts, resourceProduces);

            // A String entity with an explicit media type skips negotiation and goes straight to
            // the default writer with that media type.
            if(response.getEntity() instanceof String && response.getMediaType() != null && model.getDefaultMessageBodyWriter() != null) {
                writer = model.getDefaultMessageBodyWriter();
                responseMediaType = response.getMediaType();
            }
            // specified message writer according to negociated accept
            if(writer == null) {
                // Tries the negotiated types in the resource's order; the first type with a writer
                // for the entity class wins and becomes the response media type.
                for(MediaType mt : neogatiateMediaType) {
                    writer = model.getMessageBodyWriter(response.getEntity().getClass(), null, null, mt);
                    if (writer != null) {
                        responseMediaType = mt;
                        break;
                    }
                }
            }
            // default message writer according to negociated accept
            if(writer == null) {
                writer = model.getDefaultMessageBodyWriter();
                if(writer != null) {
                    for (MediaType mt : neogatiateMediaType) {
                        if (writer.isWriteable(response.getEntity().getClass(), null, null, mt)) {
                            responseMediaType = mt;
                            break;
                        }
                    }
                    if (responseMediaType == null && response.getEntity().getClass() == String.class) {
                        responseMediaType = MediaType.WILDCARD_TYPE;
                    } else if(responseMediaType == null) {
                        responseMediaType = MediaType.APPLICATION_JSON_TYPE;
                    }
                }
            }
            // Reached only when the model has no default writer and no negotiated type found a
            // specific writer.
            if(writer == null ) {
                throw new ProcessingException("Unsupported request accept types: " + requestAccepts + ", resource produces: " + resourceProduces);
            } else {
                writer.writeTo(
                        response.getEntity(),
                        response.getEntity().getClass(),
                        null,
                        null,
                        responseMediaType,
                        context.get(HttpHeaders.class).getRequestHeaders(),
                        servletResponse.getOutputStream());
            }
        } else if(response.getStatus() == 307) {
            // A 307 without an entity becomes a redirect to the Location; without a Location an
            // error with status 307 is sent instead.
            if(response.getLocation() != null) {
                servletResponse.sendRedirect(response.getLocation().toString());
            } else {
                servletResponse.sendError(response.getStatus(), "location not specified.");
            }
        } else {
            servletResponse.sendError(response.getStatus());
        }
        servletResponse.getOutputStream().flush();
    }

    private List<MediaType> neogatiateAccepts(List<MediaType> requestAccepts, List<MediaType> resourceProduces) {

        List<MediaType> result = resourceProduces.stream().filter(t-> requestAccepts.contains(t)).collect(Collectors.toList());
        if(result.size()==0 && requestAccepts.stream().filter(t-> "*".equals(t.getType()) && "*".equals(t.getSubtype())).findFirst().isPresent()) {
            result = resourceProduces;
        }
        return result;
    }

}
