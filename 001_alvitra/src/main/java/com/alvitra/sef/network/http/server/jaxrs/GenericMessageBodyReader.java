/*
 * A JAX-RS body reader that turns XML or JSON request entities into objects. It uses the runtime's
 * XSerializer and the JSON serializer from HTTPUtils, and getDefault wires both from a
 * RuntimeContext. isReadable and readFrom use the same compatibility tests, so readFrom picks the
 * serializer that made the type readable.
 */
package com.alvitra.sef.network.http.server.jaxrs;

import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;

public class GenericMessageBodyReader implements MessageBodyReader
{
	private XSerializer      xmlSerializer;
	private JSONSerializer   jsonSerializer;
	
	GenericMessageBodyReader(XSerializer xmlSerializer, JSONSerializer jsonSerializer)
	{
		this.xmlSerializer  = xmlSerializer;
		this.jsonSerializer = jsonSerializer;
	}

	@Override
	public boolean isReadable(Class type, Type genericType, Annotation[] annotations, MediaType mediaType)
	{
		return mediaType.isCompatible(MediaType.APPLICATION_XML_TYPE) || mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE);
	}

	@Override
	public Object readFrom(Class type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap httpHeaders, InputStream entityStream) throws IOException, WebApplicationException
	{
		Reader reader = new InputStreamReader(entityStream);
		try
		{
			// XML is tested first. The XML deserializer is not given the target type, while the
			// JSON one receives it.
			if (mediaType.isCompatible(MediaType.APPLICATION_XML_TYPE))
				return xmlSerializer.deserialize(reader);
			else
			if (mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE))
				return jsonSerializer.deserialize(type, reader);
		}
		catch (SerializerException exception)
		{
			// Serializer failures are wrapped so they surface as a JAX-RS ProcessingException.
			throw new ProcessingException("Serialization failed.", exception);
		}
		// This line is reached only when the media type matches neither XML nor JSON, which
		// isReadable would have refused.
		throw new ProcessingException("Unsupported content type '" + mediaType + "'.");
	}
	
	public static GenericMessageBodyReader getDefault(RuntimeContext context)
	{
	    return new GenericMessageBodyReader(context.getXSerializer(),
	                                        HTTPUtils.getJsonSerializerForJaxrx(context));
	}
}
