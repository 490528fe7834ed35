/*
 * Represents a dataspace server object in the WEB role that sends stored or supplied HTTPRequest
 * objects over the client connection held by its base class. A server's requests live in the
 * repository namespace that HTTPRequestRepositoryUtils computes from the schema name and the
 * server name. Construction migrates any requests from the older layout, executeRequest resolves
 * and sends them, and checkBeforeDrop refuses the drop or removes them, depending on the cascade
 * flag.
 */
package com.alvitra.ds.schema.server.web;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.mf.DataspaceMFSession;
import com.alvitra.ds.schema.server.AbstractVirtualClientServerObject;
import com.alvitra.ds.schema.server.ServerRole;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.http.client.HTTPConnection;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SemanticLexiconProcessor;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WebServerObject extends AbstractVirtualClientServerObject implements SLCallable {

    public enum WebServerTypePredefined {
        HTTP("HTTP"),
        OAPI("OAPI"),
        JIRA("JIRA");

        private final String  name;

        WebServerTypePredefined(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Matches case-insensitively, so "jira" gives JIRA; an unknown or null name throws, and
         * the message lists the constant names.
         */
        public static WebServerTypePredefined fromName(String name) {
            for (WebServerTypePredefined value : WebServerTypePredefined.values()) {
                if (value.getName().equalsIgnoreCase(name)) {
                    return value;
                }
            }
            throw new DataspaceException("Invalid server type '" + name + "' specified. Allowed values: " +
                    Stream.of(WebServerTypePredefined.values()).map(v -> v.name()).collect(Collectors.joining(",")));
        }
    }

    /**
     * Type given at creation, or "HTTP" when that was null; doInitServerType falls back to it.
     */
    private final String serverTypeSpecified;

    public WebServerObject(DataspaceStore dataspaceStore, NameManager.ObjectName name, String serverType) {
        super(dataspaceStore, name, ServerRole.WEB);
        this.serverTypeSpecified = (serverType != null) ? serverType : WebServerTypePredefined.HTTP.getName();

        // Runs on every construction; the helper catches and logs its exceptions, so they do not
        // escape the constructor.
        HTTPRequestRepositoryUtils.moveRequestsFromOldNamespace(name.schema.name, name.name);
    }

    @Override
    protected void doInitServerType() {
        this.serverType = serverTypeSpecified;
        // A ServerType property on the client factory overrides the specified type; without a
        // factory or that property, the specified type stays.
        if (clientFactory != null && clientFactory.getProperty("ServerType") != null) {
            this.serverType = clientFactory.getProperty("ServerType");
        }
    }

    @Override
    protected SemanticLexiconProcessor doCreateLexiconProcessor() {
        return new WebServerLexiconProcessor(DataspaceStore.getContext(), this);
    }

    public Object executeRequest(Session session, Object request, long timeout, Map<String, String> parametersMap) {
        Object resultObject;
        // A String is taken as the name of a request stored under this server and replaced by the
        // object looked up; any other object is used directly and must be an HTTPRequest, or the
        // cast below throws.
        if (request instanceof String) {
            try {
                request = HTTPRequestRepositoryUtils.lookupHttpRequest(getObjectName(), request.toString());
            } catch (ObjectConfigurationException exception) {
                throw new DataspaceException("Failed to get HTTP request object.", exception);
            }
        }
        // Null here means either a null argument or a name with nothing stored under it.
        if (request == null) {
            throw new DataspaceException("Specified HTTP request doesn't exist.");
        }
        HTTPRequest httpRequest = (HTTPRequest) request;
        // Applied when a timeout is given and the request has none or a larger one; e.g. a timeout
        // of 30000 and a request timeout of 0 give 30000 / 1000 - 2 = 28.
        if (timeout != 0 &&
                (httpRequest.getTimeout() == 0 ||
                        timeout < httpRequest.getTimeout()))
        {
            httpRequest.setTimeout((int) (timeout / 1000 - 2));
        }
        HTTPConnection localClientConnection = (HTTPConnection) getClientConnection();
        if (localClientConnection == null) {
            throw new DataspaceException("Server is not running or in not valid state.");
        }
        try {
            // Parameters are set on the request object itself before customize, which returns the
            // request that is actually sent.
            if (parametersMap != null) {
                httpRequest.setParameterValues(parametersMap);
            }
            httpRequest = httpRequest.customize();
            resultObject = localClientConnection.execute(httpRequest);
        } catch (Exception exception) {
            throw new DataspaceException("Failed to execute HTTP request.", exception);
        }
        return resultObject;
    }

    @Override
    public void checkBeforeDrop(Session session, boolean cascade) {
        try {
            // A drop is refused while stored requests exist unless cascade is set; with cascade,
            // the whole server namespace is removed. When there are no requests, nothing happens
            // here.
            if (HTTPRequestRepositoryUtils.listHttpRequests(getObjectName()).size() > 0) {
                if (!cascade) {
                    throw new DataspaceException("Cannot remove WEB server while HTTP requests exist under " +
                           "this server. Remove requests manually or use cascade option.");
                }
                HTTPRequestRepositoryUtils.removeContext(getObjectName());
            }
        } catch (ObjectConfigurationException exception) {
        }
    }

    @Override
    public boolean isNativeContext(MFSession session) {
        // Only DataspaceMFSession sessions count as native.
        return session instanceof DataspaceMFSession;
    }
}
