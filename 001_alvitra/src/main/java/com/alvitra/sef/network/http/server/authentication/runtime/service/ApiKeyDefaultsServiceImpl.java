/*
 * Serves the API key web properties: a fixed static table gives each property's name, integer
 * default and description, and the API_KEY_DEFAULTS table holds the values that override them.
 * Reads look up the stored row by NAME and fall back to the default, also when the stored text is
 * not an integer. Writes check the name, the caller's administrator right and the integer format,
 * store the trimmed text by update or insert, then notify the registered listeners with the
 * property name.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.service;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.server.authentication.runtime.ApiKeyErrorInvalidArgumentsException;
import com.alvitra.sef.network.http.server.authentication.runtime.ApiKeyErrorUnauthorizedException;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.ApiKeyDefaultsDao;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.Criteria;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyDefault;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The API key properties are stored in API_KEY_DEFAULTS; a property missing there has its default
 * value. Only administrators may change them.
 */
public class ApiKeyDefaultsServiceImpl extends AbstractService<ApiKeyDefaultsDao> implements ApiKeyDefaultsService {

    /**
     * Shared by all instances and filled only by the static block; the insertion order is the
     * order listProperties returns.
     */
    private static final Map<String, ApiKeyDefault> defaults = new LinkedHashMap<>();

    static {
        // Defaults are kept as text, like stored values, so reads parse both the same way.
        addDefault("api.key.token.expires.in.sec", 3600,
                "Expiration time of a new token in seconds when none is given, -1 means never expired.");
        addDefault("api.key.token.extend.period.in.sec", 60,
                "Time in seconds between updates of the token last accessed time when none is given, -1 means no extend.");
        addDefault("api.key.token.delete.timeout.after.expiration.in.sec", 86400,
                "Time in seconds to wait after the token expired before it is deleted when none is given, -1 means no timeout.");
        addDefault("api.key.cleaner.run.period.in.sec", 60,
                "Period in seconds of the thread that deletes expired tokens and removes deleted tokens and applications.");
        addDefault("api.key.remove.timeout.after.deletion.in.sec", 86400,
                "Time in seconds deleted tokens and applications are kept before they are removed.");
        addDefault("api.key.applications.cache.expiration.in.sec", 300,
                "Time in seconds an application stays in the cache.");
        addDefault("api.key.applications.cache.max.objects", 10000,
                "Maximum count of applications in the cache.");
        addDefault("api.key.tokens.cache.expiration.in.sec", 60,
                "Time in seconds a token stays in the cache.");
        addDefault("api.key.tokens.cache.max.objects", 10000,
                "Maximum count of tokens in the cache.");
        addDefault("api.key.cache.expiration.check.period.in.sec", 60,
                "Period in seconds of the check for expired objects in the caches.");
        addDefault("api.key.dataspace.accessors.pool.max.size", 10,
                "Maximum count of dataspace accessors in the pool, applied on node restart.");
        addDefault("api.key.dataspace.accessors.pool.expiration.in.sec", 300,
                "Time in seconds an unused dataspace accessor stays in the pool, applied on node restart.");
    }

    private static void addDefault(String name, int value, String description) {
        defaults.put(name, new ApiKeyDefault(name, String.valueOf(value), description));
    }

    /**
     * May stay null, in which case changes notify no one.
     */
    private List<ApiKeyDefaultsUpdateListener> apiKeyDefaultsUpdateListeners;

    /**
     * The properties and their default values, by name.
     */
    public static Map<String, ApiKeyDefault> getDefaults() {
        // A read-only view, so callers cannot add or change defaults.
        return Collections.unmodifiableMap(defaults);
    }

    public void setApiKeyDefaultsUpdateListeners(List<ApiKeyDefaultsUpdateListener> apiKeyDefaultsUpdateListeners) {
        this.apiKeyDefaultsUpdateListeners = apiKeyDefaultsUpdateListeners;
    }

    @Override
    protected Class<ApiKeyDefaultsDao> getDaoClass() {
        return ApiKeyDefaultsDao.class;
    }

    @Override
    public List<String> listProperties() {
        return new ArrayList<>(defaults.keySet());
    }

    @Override
    public int getPropertyIntValue(String name) {
        // The name is checked first, so an unknown property throws invalid arguments without a
        // query.
        ApiKeyDefault property = getDefault(name);
        List<ApiKeyDefault> stored = getDao().select(Criteria.Builder.eq("NAME", name));
        // A stored row overrides the default; when several rows match, the first one returned is
        // used.
        String value = stored.size() > 0 ? stored.get(0).getValue() : property.getValue();
        try {
            // Surrounding whitespace is ignored: a stored " 120 " yields 120.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            Trace.logError(this, "Property '{}' has no integer value '{}', its default {} is used.", name, value, property.getValue());
            // A stored value that is not an integer is logged and replaced, for example "abc" for
            // api.key.tokens.cache.max.objects yields 10000.
            return Integer.parseInt(property.getValue());
        }
    }

    @Override
    public void setPropertyValue(String name, String value) {
        ApiKeyDefault property = getDefault(name);
        // Checked after the name, so a non-administrator naming an unknown property gets invalid
        // arguments, not unauthorized.
        if (!isAdministrator()) {
            throw new ApiKeyErrorUnauthorizedException("Only administrators may change web properties.");
        }
        try {
            // Only the format is checked; a null value fails here through the NullPointerException
            // and is also reported as invalid arguments.
            Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException exception) {
            throw new ApiKeyErrorInvalidArgumentsException("Value of property '" + name + "' must be an integer.");
        }

        ApiKeyDefault newValue = new ApiKeyDefault(name, value.trim(), property.getDescription());
        // Update returns the count of rows changed; zero means no row exists yet, so the value is
        // inserted instead.
        if (getDao().update(newValue) == 0) {
            getDao().insert(newValue);
        }

        // Listeners learn only the name, after the value is stored, so anything they read back
        // sees the new value.
        if (apiKeyDefaultsUpdateListeners != null) {
            for (ApiKeyDefaultsUpdateListener listener : apiKeyDefaultsUpdateListeners) {
                listener.onPropertyChanged(name);
            }
        }
    }

    /**
     * Shared by reads and writes to reject names outside the static table with invalid arguments.
     */
    private static ApiKeyDefault getDefault(String name) {
        ApiKeyDefault property = defaults.get(name);
        if (property == null) {
            throw new ApiKeyErrorInvalidArgumentsException("Unknown web property '" + name + "'.");
        }
        return property;
    }
}
