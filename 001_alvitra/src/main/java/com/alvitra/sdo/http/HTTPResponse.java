/*
 * Holds an HTTP response's status line, URIs, headers, trailers and raw body bytes, and decodes
 * the body as text or as objects. Text uses the stored charset name and falls back to UTF-8.
 * Objects go through a JSON serializer configured from the deserializer properties string. When
 * the response is built from an HTTPRequest, the semantic types, deserializer properties and
 * charset come from that request. An spath starting with "//" selects the whole body or a
 * sub-value of a JSON object body, with a semantic type taken from configuration by status code
 * and path, or declared by the path itself.
 */
package com.alvitra.sdo.http;

import com.alvitra.lib.utils.Pair;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonCustomization;
import com.alvitra.omf.json.jackson.MapJsonParser;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.sdrpath.ReferencePathManager;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

public class HTTPResponse extends CloneableDataObject
{
	protected int statusCode;
	protected String reasonLine = null;
	protected String version = null;
	protected String originalUri = null;
	protected String effectiveUri = null;

    protected byte[] data = null;
    protected Map<String, String> headers = null;
    protected Map<String, String> trailers = null;

    protected HTTPResponseSemanticTypes responseSemanticTypes;
    /**
     * Default properties used when the no-argument constructor is used.
     */
    protected String deserializerProperties = "notation=type;level=none;prettyprint=false";
    protected String responseCharsetName;

    /**
     * Transient; getDeserializerCustomization re-derives it from deserializerProperties on every
     * call.
     */
    private transient JsonCustomization deserializerCustomization;

   	public HTTPResponse() { }

    public HTTPResponse(HTTPRequest request)
    {
    	this.responseSemanticTypes = request.getResponseSemanticTypes();
    	this.deserializerProperties = request.getDeserializerProperties();
    	this.responseCharsetName = request.getResponseCharsetName();
    }

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getReasonLine() {
		return reasonLine;
	}

	public void setReasonLine(String reasonLine) {
		this.reasonLine = reasonLine;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getOriginalUri()
	{
		return originalUri;
	}

	public void setOriginalUri(String originalUri)
	{
		this.originalUri = originalUri;
	}

	public String getEffectiveUri() {
		return effectiveUri;
	}

	public void setEffectiveUri(String effectiveUri)
	{
		this.effectiveUri = effectiveUri;
	}

	public HTTPResponseSemanticTypes getResponseSemanticTypes() {
		return responseSemanticTypes;
	}

	public void setResponseSemanticTypes(HTTPResponseSemanticTypes responseSemanticTypes) {
		this.responseSemanticTypes = responseSemanticTypes;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getDataString() throws UnsupportedEncodingException
	{
		return getDataString(this.responseCharsetName);
	}

    /**
     * Null data gives null; a null charset name falls back to UTF-8, and an unknown name throws
     * UnsupportedEncodingException.
     */
    public String getDataString(String charsetName) throws UnsupportedEncodingException
    {
        return (data != null ?
        		(charsetName != null ? new String(data, charsetName) : new String(data, StandardCharsets.UTF_8)) :
        		null);
    }

    public Object getDataObject() throws UnsupportedEncodingException, SerializerException
    {
    	return getDataObject("//");
    }

    /**
     * With "//" the whole body is deserialized, using the semantic type configured for this status
     * code (200 is looked up as "200") when there is one. Otherwise the body is read as a Map,
     * walked segment by segment, and the selected value converted by its kind. Semantic type
     * "string" returns its JSON text, maps and lists are deserialized to the effective semantic
     * type, and scalars are returned unchanged. A type declared by the last segment overrides the
     * configured one.
     */
    public Object getDataObject(String spath) throws UnsupportedEncodingException, SerializerException
    {
    	JSONSerializer serializer = HTTPUtils.getJsonSerializerForRest(RuntimeContext.getInstance(), getDeserializerCustomization());
    	if (spath != null && spath.startsWith("//"))
    	{
	    	String semanticType = (responseSemanticTypes != null ? responseSemanticTypes.get(String.valueOf(statusCode), spath) : null);

	    	if (spath.equals("//"))
	    	{
	    		if (semanticType != null)
	    			return serializer.deserialize(semanticType, getDataString());
	    		else
	    			return serializer.deserialize(getDataString());
	    	}
	    	else
	    	{
	    		Map map = serializer.deserialize(Map.class, getDataString());
	    		Pair<String, Object> pair = getValueFromMapBySpath(spath, map);

	    		if (pair.first != null)
	    			semanticType = pair.first;

	    		if ("string".equals(semanticType))
	    			return serializer.serialize(pair.second);
	    		else if (pair.second instanceof Map)
	    		{
	    			// We cannot deserialize Map object directly, so let's generate a MapJsonParser and pass it as deserializer in order to get actual map deserialized
	    			MapJsonParser parser = new MapJsonParser((Map)pair.second);
	    			if (semanticType != null)
	    				return serializer.deserialize(semanticType, parser);
	    			else
	    				return serializer.deserialize(parser);
	    		}
	    		else if (pair.second instanceof List)
	    		{
	    			// We cannot deserialize List object directly, so let's serialize (toJSON) and deserialize it again
	    			String json = serializer.serialize(pair.second);
	    			if (semanticType != null)
	    				return serializer.deserialize(semanticType, json);
	    			else
	    				return serializer.deserialize(json);
	    		}
	    		else
	    			return pair.second;
	    	}
    	}
    	else
    		throw new IllegalArgumentException("Invalid spath. Should start with '//'.");
    }

    /**
     * Strips the leading "//" and follows each "/"-separated token from the root map.
     * StringTokenizer drops empty tokens, so "//a//b" walks a then b. processedSpath grows as
     * "//a", then "//a/b", for use in error messages. The walk stops early with null once a step
     * meets a null value.
     */
    private Pair<String, Object> getValueFromMapBySpath(String spath, Map map)
    {
    	StringTokenizer tokenizer = new StringTokenizer(spath.substring(2), "/");
    	String processedSpath = "/";
    	Pair<String, Object> result = new Pair<>(null, map);

    	while (tokenizer.hasMoreTokens())
    	{
    		String token = tokenizer.nextToken();
    		processedSpath += ("/" + token);
    		result = getValueFromMapBySpathSegment(token, processedSpath, result.second);
    		if (result == null)
    			break;
    	}

    	return result;
    }

    /**
     * Applies one segment as parsed by ReferencePathManager. A field name first reads a map entry;
     * then a map key, a reverse map-value lookup or a list index is applied to that result. Field
     * and map forms need a Map and the index form needs a List with the index below its size,
     * otherwise IllegalArgumentException is thrown. The segment's declared semantic type is
     * returned with the value.
     */
    private Pair<String, Object> getValueFromMapBySpathSegment(String sdr, String processedSpath, Object value)
    {
    	if (value == null)
    		return null;

    	ReferencePathManager.SdrInfo info = ReferencePathManager.parseSdr(sdr);

    	if ((info.fieldName != null || info.isMapKey || info.isMapValue) && !(value instanceof Map))
    		throw new IllegalArgumentException("Cannot get spath '" + processedSpath + "' on object of type " + value.getClass().getName() + "'. Should be a Map.");

    	if (info.fieldName != null)
    	{
    		// .value
    		value = ((Map)value).get(info.fieldName);
    	}

    	if (info.isMapKey)
    	{
    		// @1
    		value = ((Map)value).get(info.index);
    	}
    	else if (info.isMapValue)
    	{
    		// Reverse lookup: takes the key of the first entry whose value's toString equals the
    		// index text; with no match the value stays the map itself.
    		for (Object entry: ((Map)value).entrySet())
    		{
    			Entry<?, ?> mapEntry = (Entry<?, ?>)entry;
    			if (mapEntry.getValue().toString().equals(info.index))
    			{
    				value = mapEntry.getKey();
    				break;
    			}
    		}
    	}
    	else if (info.index != null)
    	{
    		if (!(value instanceof List))
    			throw new IllegalArgumentException("Cannot get spath '" + processedSpath + "' on object of type " + value.getClass().getName() + "'. Should be a List.");
    		// The index text must parse as an integer, otherwise NumberFormatException is thrown.
    		Integer index = Integer.valueOf(info.index);
    		if (((List)value).size() <= index.intValue())
    			throw new IllegalArgumentException("Cannot get spath '" + processedSpath + "'. Index out of range");

    		value = ((List)value).get(index);
    	}

    	return new Pair<String, Object>(info.fieldSemanticType, value);
    }

    /**
     * Recomputes the customization from the current properties on each call, passing the previous
     * instance to HTTPRequest.initCustomization.
     */
    private JsonCustomization getDeserializerCustomization()
    {
    	deserializerCustomization = HTTPRequest.initCustomization(deserializerCustomization, deserializerProperties);
    	return deserializerCustomization;
    }

	/**
	 * Builds the customization before storing the properties, so an exception there leaves both
	 * the old properties and the old customization in place.
	 */
	public void setDeserializerProperties(String deserializerProperties) {
		deserializerCustomization = HTTPRequest.initCustomization(deserializerCustomization, deserializerProperties);
		this.deserializerProperties = deserializerProperties;
	}

	public void setResponseCharsetName(String responseCharsetName) {
		// Called only for validation: Charset.forName throws for an illegal, unsupported or null
		// name, so such a name is never stored.
		Charset.forName(responseCharsetName);
		this.responseCharsetName = responseCharsetName;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Created lazily; a repeated header name overwrites the earlier value, so only the last one is
	 * kept, and trailers behave the same way.
	 */
	public void addHeader(String header, String value) {
		if (headers == null)
			headers = new HashMap<String, String>();
		headers.put(header, value);
	}

	public Map<String, String> getTrailers() {
		return trailers;
	}

	public void addTrailer(String trailer, String value) {
		if (trailers == null)
			trailers = new HashMap<String, String>();
		trailers.put(trailer, value);
	}

	public String toString()
	{
		// Fields that were never set print as "null".
		return getVersion() + " " + getStatusCode() + " " + getReasonLine() + " " + getEffectiveUri();
	}
}
