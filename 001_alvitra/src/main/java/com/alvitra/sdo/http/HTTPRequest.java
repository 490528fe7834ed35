/*
 * Holds the parts of an outgoing HTTP request: method, URI, body, query and form parameters,
 * headers, cookies, charsets and serializer settings. The body is kept either as bytes or as a
 * string, never both, since each setter clears the other field; the getters convert between the
 * two forms using a charset. Values for ${name} variables are handed to an HTTPRequestTemplate
 * that is built from this request on first use and kept in a transient field, and customize() then
 * returns the result. JSON customizations are built lazily from the serializer and deserializer
 * property strings and are not serialized with the object.
 */
package com.alvitra.sdo.http;

import com.alvitra.Trace;
import com.alvitra.omf.json.jackson.JsonCustomization;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class HTTPRequest extends CloneableDataObject {

    protected String method = null;
    protected String uri = null;
    /**
     * Body as raw bytes; when set, it takes precedence over dataString in getData() and
     * getDataBytes().
     */
    protected byte[] dataBytes = null;
    protected String dataString = null;
    protected int timeout = 0;
    protected Map<String,String> queryParameters = null;
    protected Map<String,String> formParameters = null;
    protected Map<String,String> headers = null;
    protected Map<String,String> cookies = null;

    protected String requestSemanticType = null;
    /**
     * Default property string, also restored by getSerializerProperties() if the field is null.
     */
    protected String serializerProperties = "notation=type;level=none;prettyprint=false";
    protected String requestCharsetName;
    /**
     * Maps each key to a nested string map; exposed only through an HTTPResponseSemanticTypes
     * wrapper.
     */
    protected Map<String, Map<String,String>> responseSemanticTypes = new HashMap<>();
    protected String deserializerProperties = "notation=type;level=none";

    protected String responseCharsetName;

    private transient JsonCustomization serializerCustomization = null;
    private transient JsonCustomization deserializerCustomization = null;
    /**
     * Shared by setParameterValue, setParameterValues, getTemplate and customize(), so every call
     * after the first reuses the same template instance.
     */
    private transient HTTPRequestTemplate template = null;

    public HTTPRequest() {
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Object getData() {
        // Returns whichever body form was stored last, or null when neither is set.
        return (dataBytes != null) ? dataBytes : dataString;
    }

    /**
     * Uses requestCharsetName for the conversion; a charset failure is logged and null is returned
     * instead of the exception.
     */
    public byte[] getDataBytes() {
        try {
            return getDataBytes(requestCharsetName);
        } catch (HTTPRequestTemplate.HTTPRequestException e) {
            Trace.logException(this, e, true);
            return null;
        }
    }

    /**
     * Stored bytes are returned as they are, whatever charsetName says. A string body is encoded,
     * so "héllo" with "UTF-8" gives 6 bytes, because é takes two.
     */
    public byte[] getDataBytes(String charsetName) throws HTTPRequestTemplate.HTTPRequestException {
        if (dataBytes != null) {
            return dataBytes;
        } else if (dataString != null) {
            if (charsetName != null)
                try {
                    return dataString.getBytes(charsetName);
                } catch (UnsupportedEncodingException e) {
                    throw new HTTPRequestTemplate.HTTPRequestException("Invalid charset. Cause: " + e.getMessage());
                }
            else
                return dataString.getBytes();
        }
        return null;
    }

    /**
     * Like getDataBytes(), this logs a charset failure and returns null rather than throwing.
     */
    public String getDataString() {
        try {
            return getDataString(requestCharsetName);
        } catch (HTTPRequestTemplate.HTTPRequestException e) {
            Trace.logException(this, e, true);
        }
        return null;
    }

    /**
     * Mirror of getDataBytes(String): a stored string is returned unchanged, and stored bytes are
     * decoded with charsetName or the platform default.
     */
    public String getDataString(String charsetName) throws HTTPRequestTemplate.HTTPRequestException {
        if (dataString != null) {
            return dataString;
        } else if (dataBytes != null) {
            if (charsetName != null)
                try {
                    return new String(dataBytes, charsetName);
                } catch (UnsupportedEncodingException e) {
                    throw new HTTPRequestTemplate.HTTPRequestException("Invalid charset. Cause: " + e.getMessage());
                }
            else
                return new String(dataBytes);
        }
        return null;
    }

    /**
     * Clearing the string keeps a single body form, so the getters never see two competing values.
     */
    public void setData(byte[] data) {
        dataBytes = data;
        dataString = null;
    }

    public void setData(String data) {
        dataBytes = null;
        dataString = data;
    }

    /**
     * Serializes the object to a JSON string with the lazily built serializer customization. The
     * string is assigned before the bytes are cleared, so if serialize throws, the previous body
     * stays in place.
     */
    public void setDataObject(Object data) throws SerializerException {
        dataString = HTTPUtils.getJsonSerializerForRest(RuntimeContext.getInstance(), getSerializerCustomization()).serialize(data);
        dataBytes = null;
    }

    public void setSerializerProperties(String properties) {
        // If a serializer customization already exists, initCustomization returns it unchanged
        // instead of rebuilding it from the new properties.
        serializerCustomization = initCustomization(serializerCustomization, properties);
        serializerProperties = properties;

    }

    public String getSerializerProperties() {
        // Restores the default when the field is null, for example after
        // setSerializerProperties(null).
        if (serializerProperties == null)
            serializerProperties = "notation=type;level=none;prettyprint=false";
        return serializerProperties;
    }

    public void setDeserializerProperties(String properties) {
        deserializerCustomization = initCustomization(deserializerCustomization, properties);
        deserializerProperties = properties;

    }

    public String getDeserializerProperties() {
        if (deserializerProperties == null)
            deserializerProperties = "notation=type;level=none";
        return deserializerProperties;
    }

    public String getRequestCharsetName() {
        return requestCharsetName;
    }

    public void setRequestCharsetName(String name) throws HTTPRequestTemplate.HTTPRequestException {
        try {
            // Called only to validate the name: an unknown or null name throws and leaves the
            // stored charset unchanged.
            Charset.forName(name);
            requestCharsetName = name;
        } catch (Exception e) {
            throw new HTTPRequestTemplate.HTTPRequestException("Invalid charset. Cause: " + e.getMessage());
        }
    }

    public String getResponseCharsetName() {
        return responseCharsetName;
    }

    public void setResponseCharsetName(String name) throws HTTPRequestTemplate.HTTPRequestException {
        try {
            Charset.forName(name);
            responseCharsetName = name;
        } catch (Exception e) {
            throw new HTTPRequestTemplate.HTTPRequestException("Invalid charset. Cause: " + e.getMessage());
        }
    }

    public HTTPResponseSemanticTypes getResponseSemanticTypes() {
        if (responseSemanticTypes == null) {
            responseSemanticTypes = new HashMap<>();
        }
        // Creates a new wrapper around the stored map on every call, creating the map first if it
        // is null.
        return new HTTPResponseSemanticTypes(responseSemanticTypes);
    }

    public void setResponseSemanticTypes(HTTPResponseSemanticTypes st) {
        // Stores whatever map the wrapper returns; a null argument throws before anything is
        // assigned.
        responseSemanticTypes = st.getMap();
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Map<String, String> getQueryParameters() {
        return queryParameters;
    }

    public void setQueryParameters(Map<String, String> queryParameters) {
        this.queryParameters = queryParameters;
    }

    /**
     * Unlike addQueryParameter, a null value removes the parameter instead of storing a null
     * mapping.
     */
    public void setQueryParameter(String name, String value) {
        if (queryParameters == null) {
            queryParameters = new HashMap<>();
        }
        setValueOrRemove(queryParameters, name, value);
    }

    /**
     * Creates the map on first use; a null value is kept as a key with a null value.
     */
    public void addQueryParameter(String name, String value)  {
        if (queryParameters == null) {
            queryParameters = new HashMap<>();
        }
        queryParameters.put(name, value);
    }

    public Map<String, String> getFormParameters() {
        return formParameters;
    }

    public void setFormParameters(Map<String, String> formParameters) {
        this.formParameters = formParameters;
    }

    public void setFormParameter(String name, String value) {
        if (formParameters == null) {
            formParameters = new HashMap<>();
        }
        setValueOrRemove(formParameters, name, value);
    }
    public void addFormParameter(String name, String value)  {
        if (formParameters == null) {
            formParameters = new HashMap<>();
        }
        formParameters.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Overwrites any existing value for the same name, since the map holds one value per header.
     */
    public void addHeader(String name, String value)  {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(name, value);
    }

    /**
     * The put is followed by setValueOrRemove, so a null value ends with the header removed.
     */
    public void setHeader(String name, String value)  {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(name, value);
        setValueOrRemove(headers, name, value);
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    public void setCookies(Map<String, String> cookies) {
        this.cookies = cookies;
    }

    public void addCookie(String name, String value)  {
        if (cookies == null) {
            cookies = new HashMap<>();
        }
        cookies.put(name, value);
    }

    /**
     * As with setHeader, a null value leaves the cookie removed from the map.
     */
    public void setCookie(String name, String value)  {
        if (cookies == null) {
            cookies = new HashMap<>();
        }
        cookies.put(name, value);
        setValueOrRemove(cookies, name, value);
    }

    @Override
	public String toString() {
		// Builds the body text through getDataString(), so a charset failure here is logged and
		// shows as "null" in the output.
		return "HTTPRequest " +
                "method: " + method +
                ", uri: " + uri +
                ", " + "query parameters: " + queryParameters +
                ", " + "header: " + headers +
                ", " + "data: " + getDataString() + "";
	}

    /**
     * Replace all occurrences of variable with name ${name} with value
     * @param name name of variable
     * @param value new value
     */
    public void setParameterValue(String name, String value) throws HTTPRequestTemplate.HTTPRequestException {
        // Delegates to the template created from this request; the replacement takes effect only
        // when customize() is called.
        if (template == null) {
            template = new HTTPRequestTemplate(this);
        }
        template.setParameterValue(name, value);
    }

    /**
     * Replace all occurrences of variables with name ${name} with their new value
     * @param nameValueMap map of name-to-value for new variable values
     */
    public void setParameterValues(Map<String,String> nameValueMap) throws HTTPRequestTemplate.HTTPRequestException {
        if (template == null) {
            template = new HTTPRequestTemplate(this);
        }
        template.setParameterValues(nameValueMap);
    }

    /**
     * Get the request template that holds parameters
     * @return the request template, created on first use
     */
    public HTTPRequestTemplate getTemplate() throws HTTPRequestTemplate.HTTPRequestException {
        // Creating the template can throw, because the constructor declares HTTPRequestException.
        if (template == null) {
            template = new HTTPRequestTemplate(this);
        }
        return template;
    }

    /**
     * Apply all variable replacements and return customized HTTPRequest
     *
     * You can initially apply transformations through HTTPRequest:
     * - setParameterValue()
     * - setParameterValues()
     *
     * After setting parameters through these methods, you need to call customize() to apply replacements.
     *
     * @return this if no template was created, otherwise the customized request
     * @throws HTTPRequestTemplate.HTTPRequestException
     */
    public HTTPRequest customize() throws HTTPRequestTemplate.HTTPRequestException {
        // Without any earlier template use, no replacement is pending and the request itself is
        // returned.
        if (template == null)
            return this;
        else
            return template.customize();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HTTPRequest)) return false;
        HTTPRequest that = (HTTPRequest) o;
        // Compares timeout, method, URI, both body fields, query parameters, headers and template;
        // form parameters, cookies, charsets and serializer settings are ignored, and hashCode
        // uses the same set of fields.
        return timeout == that.timeout && Objects.equals(method, that.method) && Objects.equals(uri, that.uri) && Objects.equals(dataBytes, that.dataBytes) && Objects.equals(dataString, that.dataString) && Objects.equals(queryParameters, that.queryParameters) && Objects.equals(headers, that.headers) && Objects.equals(template, that.template);
    }

    @Override
    public int hashCode() {
        return Objects.hash(method, uri, dataBytes, dataString, timeout, queryParameters, headers, template);
    }

    /**
     * Reads the properties through the getter so that a null field falls back to the default
     * string before building.
     */
    private JsonCustomization getSerializerCustomization() {
        serializerCustomization = initCustomization(serializerCustomization, getSerializerProperties());
        return serializerCustomization;
    }

    private JsonCustomization getDeserializerCustomization() {
        deserializerCustomization = initCustomization(deserializerCustomization, getDeserializerProperties());
        return deserializerCustomization;
    }

    /**
     * A customization is built only when none exists yet and properties is non-null; otherwise the
     * argument is returned as it is, which may be null.
     */
    static JsonCustomization initCustomization(JsonCustomization customization, String properties) {
        if ((customization == null) && (properties != null)) {
            if (properties != null)
                customization = JsonCustomization.builder().fromString(properties).build();
            else
                customization = JsonCustomization.builder().build();
        }
        return customization;
    }

    public void setRequestSemanticType(String requestSemanticType) {
        this.requestSemanticType = requestSemanticType;
    }

    public String getRequestSemanticType() {
        return requestSemanticType;
    }

    /**
     * A null value deletes the key, so callers can clear an entry by passing null.
     */
    private void setValueOrRemove(Map<String, String> map, String name, String value) {
        if (value != null)
            map.put(name, value);
        else
            map.remove(name);
    }
}
