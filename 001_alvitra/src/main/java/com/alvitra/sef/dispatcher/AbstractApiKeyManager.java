package com.alvitra.sef.dispatcher;

import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyToken;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base class for API key managers.
 */
public abstract class AbstractApiKeyManager {

    /**
     * Selects which replicated collection a replication request applies to.
     */
    public enum Target {
        API_KEY_APPLICATION,
        API_KEY_TOKEN
    }

    /**
     * Names a method and its arguments, so a replicated change can be applied on this node by
     * invokeApiKeyReplicationRequest.
     */
    public static class ApiKeyReplicationRequestData {
        public Target target;
        public String methodName;
        public Object[] parameters;
    }

    /**
     * Creates the stores, caches and cleaners of the manager.
     */
    public abstract void init();

    /**
     * Stops the cleaners and the dataspace accessors of the manager.
     */
    public abstract void destroy();

    /**
     * Invoke API Key replication method locally and return the result
     *
     * @param request the request
     * @return true on success
     */
    protected abstract boolean invokeApiKeyReplicationRequest(ApiKeyReplicationRequestData request);

    /**
     * Get ApiKeyReplicatedData
     *
     * @return ApiKeyReplicatedData
     */
    protected abstract ApiKeyReplicatedData getApiKeyReplicatedData();

    /**
     * Synchronize replicated data from any other node
     *
     * @param data replicated data
     */
    protected abstract void synchronize(ApiKeyReplicatedData data);

    /**
     * Propagate to the Sysplex
     *
     * @param data the data
     */
    protected abstract void propagateDataToSysplex(ApiKeyReplicatedData data);

    /**
     * the replicated API data
     */
    public static class ApiKeyReplicatedData {

        // list of applications as POJOs
        public List<Application> applications = new ArrayList<>();
        /**
         * Like applications, this list starts empty rather than null.
         */
        public List<ApiKeyToken> tokens = new ArrayList<>();

        /**
         * These collections and the removal lists have no initialiser, so they stay null until
         * assigned.
         */
        public Collection<Application> localApplications;
        public Collection<ApiKeyToken> localTokens;
        public List<String> applicationsToRemove;
        public List<String> tokensToRemove;
    }

}
