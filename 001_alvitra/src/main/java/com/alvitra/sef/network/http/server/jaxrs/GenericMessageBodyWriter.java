/*
 * A JAX-RS body writer for responses. It writes Strings as they are, XML and JSON through the
 * runtime serializers, and any other non-null object as its toString text. Each branch replaces
 * the Content-Type header before writing. getDefault builds it from a RuntimeContext in the same
 * way as the matching reader.
 */
package com.alvitra.sef.network.http.server.jaxrs;

import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

public class GenericMessageBodyWriter implements MessageBodyWriter
{
    private XSerializer    xmlSerializer;
    private JSONSerializer jsonSerializer;
    
    GenericMessageBodyWriter(XSerializer xmlSerializer, JSONSerializer jsonSerializer)
    {
        this.xmlSerializer  = xmlSerializer;
        this.jsonSerializer = jsonSerializer;
    }

    /**
     * Exposes the JSON serializer this writer was built with.
     */
    public JSONSerializer getJsonSerializer()
    {
        return jsonSerializer;
    }

    @Override
    public boolean isWriteable(Class type, Type genericType, Annotation[] annotations, MediaType mediaType)
    {
        // This uses equals, not isCompatible, so a type with parameters such as
        // application/json;charset=UTF-8 does not match here, even though writeTo would handle it.
        return mediaType.equals(MediaType.APPLICATION_XML_TYPE) || mediaType.equals(MediaType.APPLICATION_JSON_TYPE);
    }

    @Override
    public long getSize(Object t, Class type, Type genericType, Annotation[] annotations, MediaType mediaType)
    {
        // -1 reports the size as unknown.
        return -1;
    }

    @Override
    public void writeTo(Object t, Class type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException
    {
        // The writer is flushed at the end but never closed, which leaves the entity stream open
        // for the container.
        Writer writer = new OutputStreamWriter(entityStream);
        try
        {
            // Strings bypass the serializers whatever the media type. The header takes the given
            // media type, or plain/text when there is none.
            if (t instanceof String)
            {
                // The header is removed before adding so it ends up with exactly one Content-Type
                // value.
                httpHeaders.remove(HttpHeaders.CONTENT_TYPE);
                httpHeaders.add(HttpHeaders.CONTENT_TYPE, mediaType != null ? mediaType.toString() : "plain/text");
                writer.write(t.toString());
            }
            else
            if ((mediaType != null) && (mediaType.isCompatible(MediaType.APPLICATION_XML_TYPE)))
            {
                httpHeaders.remove(HttpHeaders.CONTENT_TYPE);
                httpHeaders.add(HttpHeaders.CONTENT_TYPE, "application/xml");
                xmlSerializer.serialize(t, writer);
            }
            else
            if ((mediaType != null) && (mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE)))
            {
                httpHeaders.remove(HttpHeaders.CONTENT_TYPE);
                httpHeaders.add(HttpHeaders.CONTENT_TYPE, "application/json");
                jsonSerializer.serialize(t, writer);
            }
            else
            if (t != null)
            {
                httpHeaders.remove(HttpHeaders.CONTENT_TYPE);
                httpHeaders.add(HttpHeaders.CONTENT_TYPE, "plain/text");
                writer.write(t.toString());
            }
            writer.flush();
        }
        catch (SerializerException exception)
        {
            throw new ProcessingException("Serialization failed.", exception);
        }
    }
    
    public static GenericMessageBodyWriter getDefault(RuntimeContext context)
    {
        return new GenericMessageBodyWriter(context.getXSerializer(),
                                            HTTPUtils.getJsonSerializerForJaxrx(context));
    }
}
