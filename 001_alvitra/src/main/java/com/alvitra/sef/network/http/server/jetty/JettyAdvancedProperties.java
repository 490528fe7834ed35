/*
 * Holds the catalogue of advanced Jetty server settings, each a string key registered with a typed
 * default, a description and a units hint, and reads per-acceptor overrides against it. The static
 * block fills an ordered, shared map of defaults when the class loads. The build methods wrap an
 * override map, either the caller's own or one merged from an acceptor configuration, in a
 * Properties view. Typed getters on that view turn any override into text, parse it to the
 * requested type, and fall back to the registered default when the key is absent. setProperty
 * writes typed overrides only for registered keys, and traceProperties logs the effective values
 * plus any unregistered keys.
 */
package com.alvitra.sef.network.http.server.jetty;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The key constants below are the names under which overrides are looked up. A key declared here
 * but not registered in the static block has no default, so setProperty rejects it and the typed
 * getters fail when no override is given for it.
 */
public class JettyAdvancedProperties
{
    // HTTP transport properties
    public static final String JETTY_HTTP_CONFIGURATION_OUTPUT_BUFFER_SIZE   = "jetstream.http.configuration.output.buffer.size";
    public static final String JETTY_HTTP_CONFIGURATION_OUTPUT_AGREGATION_SIZE   = "jetstream.http.configuration.output.agregation.size";
    public static final String JETTY_HTTP_CONFIGURATION_REQUEST_HEADER_SIZE   = "jetstream.http.configuration.request.header.size";
    public static final String JETTY_HTTP_CONFIGURATION_RESPONSE_HEADER_SIZE  = "jetstream.http.configuration.response.header.size";
    public static final String JETTY_HTTP_CONFIGURATION_HEADER_CACHE_SIZE   = "jetstream.http.configuration.header.cache.size";
    public static final String JETTY_HTTP_CONFIGURATION_SEND_SERVER_VERSION   = "jetstream.http.configuration.send.server.version";
    public static final String JETTY_HTTP_CONFIGURATION_SEND_DATE_HEADER   = "jetstream.http.configuration.send.date.header";
    public static final String JETTY_SOCKET_BACKLOG_SIZE   = "jetstream.socket.backlog.size";
    public static final String JETTY_SOCKET_KEEP_ALIVE_ENABLED   = "jetstream.socket.keep.alive.enabled";
    public static final String JETTY_RESOURCE_MIN_MEMORY_MAPPED_CONTENT_LENGTH = "jetstream.resource.min.memory.mapped.content.length";
    
    // Jetty thread pool sizing properties
    public static final String JETTY_THREAD_POOL_KEEP_ALIVE_TIMEOUT_MS   = "jetstream.thread.pool.keep.alive.timeout.ms";
    public static final String JETTY_THREAD_POOL_ALLOW_CORE_THREAD_TIMEOUT   = "jetstream.thread.pool.allow.core.thread.timeout";
    public static final String JETTY_THREAD_POOL_CORE_THREADS_COUNT   = "jetstream.thread.pool.core.threads.count";
    public static final String JETTY_THREAD_POOL_MAX_THREADS_COUNT   = "jetstream.thread.pool.max.threads.count";
    public static final String JETTY_THREAD_POOL_MAX_QUEUE_SIZE   = "jetstream.thread.pool.max.queue.size";
    
    // Jetty
    public static final String JETTY_REQUEST_LOGGER_RETAIN_DAYS   = "jetstream.request.logger.retain.days";
    public static final String JETTY_REQUEST_LOGGER_APPEND   = "jetstream.request.logger.append";
    public static final String JETTY_REQUEST_LOGGER_TIMEZONE   = "jetstream.request.logger.timezone";
    public static final String JETTY_REQUEST_LOGGER_LOG_COOKIES   = "jetstream.request.logger.log.cookies";
    public static final String JETTY_REQUEST_LOGGER_LOG_LATENCY   = "jetstream.request.logger.log.latency";
    public static final String JETTY_REQUEST_LOGGER_LOG_SERVER   = "jetstream.request.logger.log.server";
    public static final String JETTY_REQUEST_LOGGER_LOG_PREFER_PROXIED   = "jetstream.request.logger.log.prefer.proxied";
    public static final String JETTY_REQUEST_LOGGER_IGNORED_PATHS   = "jetstream.request.logger.ignored.paths";
    public static final String JETTY_MULTIPART_FORM_DATA_MAX_SIZE = "jetstream.multipart.form.data.max.size";
    public static final String JETTY_MULTIPART_FORM_DATA_MAX_SIZE_IN_MEMORY = "jetstream.multipart.form.data.max.size.in.memory";
    public static final String JETTY_TMP_DIRECTORY = "jetstream.tmp.directory";
    
    //Dataspace
    public static final String JETTY_DATASPACE_QUERY_TIMEOUT   = "jetstream.dataspace.query.timeout.secs";

    // HTTPRequestTrigger
    public static final String JETTY_REQUEST_TRIGGER_INCLUDE_STATS   = "jetstream.request.trigger.include.stats";
    public static final String JETTY_REQUEST_TRIGGER_INCLUDE_QUERY   = "jetstream.request.trigger.include.query";
    public static final String JETTY_REQUEST_TRIGGER_POST_MAX_SIZE   = "jetstream.request.trigger.post.max.size";
    public static final String JETTY_REQUEST_TRIGGER_INCLUDE_HEADERS   = "jetstream.request.trigger.include.headers";
    public static final String JETTY_REQUEST_TRIGGER_EVENT_QUEUE_CAPACITY = "jetstream.request.trigger.event.queue.capacity";

    // REST auth
    public static final String JETTY_REST_SHARE_CONNECTION_BETWEEN_SESSIONS = "jetstream.rest.share.connection.between.sessions";
    public static final String JETTY_REST_SHARE_CONNECTION_BETWEEN_URIS     = "jetstream.rest.share.connection.between.uris";
    public static final String JETTY_REST_CONNECTIONS_PER_USER_LIMIT        = "jetstream.rest.connections.per.user.limit";
    public static final String JETTY_REST_CONNECTION_WAIT_TIMEOUT     = "jetstream.rest.connection.wait.timeout";
    public static final String JETTY_REST_LOCKED_SESSION_WAIT_TIMEOUT = "jetstream.rest.locked.session.wait.timeout";
    
    // OAUTH2 auth
    public static final String JETTY_OAUTH2_SHARE_TOKEN_BETWEEN_SESSIONS     = "jetstream.oauth2.share.token.between.sessions";

    // WAR deploy
     public static final String JETTY_WAR_REDEPLOY_ON_START  = "jetstream.war.redeploy.on.start";
    
    /**
     * Immutable record of one registered setting: its fields are final and set only in the
     * constructor, so instances can be shared between the defaults map and the copies handed out
     * by getDefaultPropertiesInfo. The runtime type of the value object is the type of the
     * setting.
     */
    public static class PropertyInfo
    {
        private final Object value;
        private final String description;
        private final String units;
    
        public PropertyInfo(Object value, String description, String units)
        {
            this.value = value;
            this.description = description;
            this.units = units;
        }

        public Object getValue()
        {
            return value;
        }

        public String getDescription()
        {
            return description;
        }

        public String getUnits()
        {
            return units;
        }
    }
    
    /**
     * Declared before the static block so that it already exists when registerProperty runs,
     * because Java runs static initialisers in textual order. LinkedHashMap keeps registration
     * order, which getDefaultPropertiesInfo, getDefaultPropertiesAsStrings and traceProperties all
     * reproduce; the synchronized wrapper guards individual put, get and containsKey calls.
     */
    private static Map<String, PropertyInfo> defaults = Collections.synchronizedMap(new LinkedHashMap<String, PropertyInfo>());
    static
    {
        // The Java type of each default is the type of the setting: it decides how setProperty
        // parses overrides and which typed getter can read the default. For example, 32 * 1024
        // autoboxes to the Integer 32768.
        registerProperty(JETTY_HTTP_CONFIGURATION_OUTPUT_BUFFER_SIZE, 32 * 1024, "HTTP Output Buffer Size", "size in bytes");
        registerProperty(JETTY_HTTP_CONFIGURATION_OUTPUT_AGREGATION_SIZE, 8 * 1024, "HTTP Output Aggregation Size", "size in bytes");
        registerProperty(JETTY_HTTP_CONFIGURATION_REQUEST_HEADER_SIZE, 8 * 1024, "HTTP Request Header Size","size in bytes");
        registerProperty(JETTY_HTTP_CONFIGURATION_RESPONSE_HEADER_SIZE, 8 * 1024, "HTTP Response Header Size","size in bytes");
        registerProperty(JETTY_HTTP_CONFIGURATION_HEADER_CACHE_SIZE, 512, "HTTP Header Cache Size","size in bytes");
        registerProperty(JETTY_HTTP_CONFIGURATION_SEND_SERVER_VERSION, true, "HTTP Send Server Version","true | false");
        registerProperty(JETTY_HTTP_CONFIGURATION_SEND_DATE_HEADER, true, "HTTP Send Data Header","true | false");
        registerProperty(JETTY_SOCKET_BACKLOG_SIZE, 2000, "Socket BackLog Size","size in bytes");
        registerProperty(JETTY_SOCKET_KEEP_ALIVE_ENABLED, true, "Socket Keep Alive Enabled","true | false");
        registerProperty(JETTY_RESOURCE_MIN_MEMORY_MAPPED_CONTENT_LENGTH, -1, "Minimum memory mapped file content length.",
                        "size in bytes, -1 means disabled");
        // The L suffix makes this default a Long, so getLongProperty can cast it and setProperty
        // parses overrides for this key with Long.parseLong.
        registerProperty(JETTY_THREAD_POOL_KEEP_ALIVE_TIMEOUT_MS, 60000L, "Thread Pool Keep Alive Timeout","milliseconds");
        registerProperty(JETTY_THREAD_POOL_ALLOW_CORE_THREAD_TIMEOUT, true, "Thread Pool Allow Core Thread Timeout","true | false");
        registerProperty(JETTY_THREAD_POOL_CORE_THREADS_COUNT, 50, "Thread Pool Core Threads Count","number of threads");
        registerProperty(JETTY_THREAD_POOL_MAX_THREADS_COUNT, 100, "Thread Pool Maximum Threads Count","number of threads");
        registerProperty(JETTY_THREAD_POOL_MAX_QUEUE_SIZE, 1000, "Thread Pool Maximum Queue Size","queue size");
        registerProperty(JETTY_REQUEST_LOGGER_RETAIN_DAYS, 10, "Request Logger Retain Days","number of days");
        registerProperty(JETTY_REQUEST_LOGGER_APPEND, true, "Request Logger Append","true | false");
        registerProperty(JETTY_REQUEST_LOGGER_TIMEZONE, "LOCAL", "Request Logger TimeZone","timezone | empty or LOCAL means local timezeone");
        registerProperty(JETTY_REQUEST_LOGGER_LOG_COOKIES, false, "Request Logger Log Cookies","true | false");
        registerProperty(JETTY_REQUEST_LOGGER_LOG_LATENCY, false, "Request Logger Log Latency","true | false");
        registerProperty(JETTY_REQUEST_LOGGER_LOG_SERVER, false, "Request Logger Log Server","true | false");
        registerProperty(JETTY_REQUEST_LOGGER_LOG_PREFER_PROXIED, false, "Request Logger Log Prefer Proxied","true | false");
        registerProperty(JETTY_REQUEST_LOGGER_IGNORED_PATHS, "", "Request Logger Ignored Paths","semicolon separated paths");
        registerProperty(JETTY_MULTIPART_FORM_DATA_MAX_SIZE, -1, "Multipart Form Data Maximum Size", "size in bytes | -1 unlimited");
        registerProperty(JETTY_MULTIPART_FORM_DATA_MAX_SIZE_IN_MEMORY, 10 * 1024 * 1024, "Multipart Form Data Maximum Size In Memory","size in bytes");
        registerProperty(JETTY_TMP_DIRECTORY, "./tmp", "Tmp Directory Used by Server to Store Temporary Files","directory path | emty to use default system tmp dir");
        registerProperty(JETTY_DATASPACE_QUERY_TIMEOUT, 300, "Default timeout for dataspace servlet queries.", "query timeout in seconds");
        registerProperty(JETTY_REQUEST_TRIGGER_INCLUDE_STATS, true, "Request Trigger Include Stats","true | false");
        registerProperty(JETTY_REQUEST_TRIGGER_INCLUDE_QUERY, true, "Request Trigger Include Query","true | false");
        registerProperty(JETTY_REQUEST_TRIGGER_POST_MAX_SIZE, 0, "Request Trigger POST Maximum Size","size in bytes");
        registerProperty(JETTY_REQUEST_TRIGGER_INCLUDE_HEADERS, false, "Request Trigger Include Headers","true | false");
        registerProperty(JETTY_REQUEST_TRIGGER_EVENT_QUEUE_CAPACITY, 100000, "Request Trigger Event Queue Capacity","queue capacity");

        // The order of registration here, not the order of declaration, sets where these two keys
        // appear in listings and in the trace output.
        registerProperty(JETTY_REST_SHARE_CONNECTION_BETWEEN_URIS, true, "Share one fabric connection between different URIs or not","true | false");
        registerProperty(JETTY_REST_SHARE_CONNECTION_BETWEEN_SESSIONS, true, "Share one fabric connection between different sessions or not","true | false");
        registerProperty(JETTY_REST_CONNECTIONS_PER_USER_LIMIT, -1, "REST Connections per User Limit","connections count | -1 unlimited");
        registerProperty(JETTY_REST_CONNECTION_WAIT_TIMEOUT, -1, "REST Connection Wait Timeout if Connections Limit per User reached","in secs | -1 no wait | 0 block");
        registerProperty(JETTY_REST_LOCKED_SESSION_WAIT_TIMEOUT, 10, "REST Locked Session Wait Timeout if there are concurrent requests in the same session","in secs | -1 no wait | 0 block");

        registerProperty(JETTY_OAUTH2_SHARE_TOKEN_BETWEEN_SESSIONS, true, "Allow access with one token in different sessions or not","true | false");
        registerProperty(JETTY_WAR_REDEPLOY_ON_START, false, "Redeploy web applications on each node start or not","true | false");
    }

    /**
     * Registering the same key a second time replaces the earlier entry but keeps its original
     * position, as LinkedHashMap does for re-inserted keys.
     */
    private static void registerProperty(String key, Object value, String description, String units)
    {
        defaults.put(key, new PropertyInfo(value, description, units));
    }
    
    /**
     * Returns the registered default object itself. The name must be registered, because the
     * lookup result is dereferenced without a check, so an unknown name ends in a
     * NullPointerException; existsDefaultProperty tells whether a key is registered.
     */
    public static Object getDefaultProperty(String name)
    {
        return defaults.get(name).getValue();
    }

    /**
     * Returns a fresh LinkedHashMap in registration order, so callers can change the map without
     * touching the shared defaults; the PropertyInfo entries inside are the same immutable
     * objects.
     */
    public static Map<String, PropertyInfo> getDefaultPropertiesInfo()
    {
        return new LinkedHashMap<>(defaults);
    }

    public static boolean existsDefaultProperty(String name)
    {
        return defaults.containsKey(name);
    }

    /**
     * Converts each default to its string form and keeps registration order through
     * LinkedHashMap::new; for example, the output buffer entry becomes "32768" and the keep-alive
     * timeout becomes "60000". Keys are unique in the source map, so the merge function that keeps
     * the first value is never exercised.
     */
    public static Map<String, String> getDefaultPropertiesAsStrings()
    {
        return defaults.entrySet().stream().
                        collect(Collectors.toMap(
                                        Map.Entry::getKey,
                                        e -> Objects.toString(e.getValue().getValue(), null),
                                        (u, v) -> u,
                                        LinkedHashMap::new));
    }
    
    /**
     * An override wins over the default: with an override map holding
     * jetstream.socket.backlog.size -> "4096" this returns 4096, and without it the registered
     * Integer 2000. Any RuntimeException, such as a NumberFormatException for "4k" or a
     * ClassCastException when the registered default is not an Integer, is logged with the
     * offending value and rethrown.
     */
    private static Integer getIntProperty(Map<Object, Object> properties, String name)
    {
        String value = getProperty(properties, name);
        try
        {
            if (value != null)
                return Integer.valueOf(value);
            else
                return (Integer)getDefaultProperty(name);
        }
        catch (RuntimeException exception)
        {
            Trace.logError(JettyAdvancedProperties.class, "Failed to cast value '" + value + "' of property '" + name + "' to integer.");
            Trace.logException(JettyAdvancedProperties.class, exception, true);
            throw exception;
        }
    }

    /**
     * Same lookup as getIntProperty, but for Long-typed settings. Calling it for a key whose
     * default is an Integer fails on the cast only when no override is present, since an override
     * string is parsed directly.
     */
    private static Long getLongProperty(Map<Object, Object> properties, String name)
    {
        String value = getProperty(properties, name);
        try
        {
            if (value != null)
                return Long.valueOf(value);
            else
                return (Long)getDefaultProperty(name);
        }
        catch (RuntimeException exception)
        {
            Trace.logError(JettyAdvancedProperties.class, "Failed to cast value '" + value + "' of property '" + name + "' to long.");
            Trace.logException(JettyAdvancedProperties.class, exception, true);
            throw exception;
        }
    }
    
    /**
     * Boolean.valueOf never throws on text: any string other than "true" in any letter case yields
     * false, so "yes" gives false. The catch therefore only sees failures from the default lookup
     * or the cast.
     */
    private static Boolean getBooleanProperty(Map<Object, Object> properties, String name)
    {
        String value = getProperty(properties, name);
        try
        {
            if (value != null)
                return Boolean.valueOf(value);
            else
                return (Boolean)getDefaultProperty(name);
        }
        catch (RuntimeException exception)
        {
            Trace.logError(JettyAdvancedProperties.class, "Failed to cast value '" + value + "' of property '" + name + "' to boolean.");
            Trace.logException(JettyAdvancedProperties.class, exception, true);
            throw exception;
        }
    }

    /**
     * There is no parsing and no try block here. A non-String default still fails with a
     * ClassCastException, but without the logging that the typed getters do.
     */
    private static String getStringProperty(Map<Object, Object> properties, String name)
    {
        String value = getProperty(properties, name);
        if (value != null)
            return value;
        else
            return (String)getDefaultProperty(name);
    }

    /**
     * Every getter goes through this method. It turns whatever object is stored into text with
     * String.valueOf, so an Integer 4096 written by setProperty reads back as "4096" and is parsed
     * again by the typed getters. A null map and a missing key both give null, which the callers
     * take as a signal to use the default.
     */
    private static String getProperty(Map<Object, Object> properties, String name)
    {
        String value = null;
        if (properties != null)
        {
            Object o = properties.get(name);
            if (o != null)
                value = String.valueOf(o);
        }
        return value;
    }

    /**
     * View over the override map of one acceptor. It keeps a reference, not a copy, so with
     * build(Map) the caller's own map is the one that setProperty writes into and the getters read
     * from.
     */
    public static class Properties
    {
        private Map<Object, Object> properties;

        private Properties(Map<Object, Object> properties)
        {
            this.properties = properties;
        }
        
        public Integer getIntProperty(String name)
        {
            return JettyAdvancedProperties.getIntProperty(properties, name);
        }

        /**
         * Returns defaultValue only when the one-argument lookup yields null. For a registered key
         * without an override, that lookup already returns the registered default, which therefore
         * takes precedence over defaultValue; the other two-argument getters follow the same rule.
         */
        public Integer getIntProperty(String name, Integer defaultValue)
        {
            Integer result = getIntProperty(name);
            return result != null ? result : defaultValue;
        }

        public Long getLongProperty(String name)
        {
            return JettyAdvancedProperties.getLongProperty(properties, name);
        }

        public Long getLongProperty(String name, Long defaultValue)
        {
            Long result = getLongProperty(name);
            return result != null ? result : defaultValue;
        }
    
        public Boolean getBooleanProperty(String name)
        {
            return JettyAdvancedProperties.getBooleanProperty(properties, name);
        }
        
        public Boolean getBooleanProperty(String name, Boolean defaultValue)
        {
            Boolean result = getBooleanProperty(name);
            return result != null ? result : defaultValue;
        }
        
        public String getStringProperty(String name)
        {
            return JettyAdvancedProperties.getStringProperty(properties, name);
        }

        public String getStringProperty(String name, String defaultValue)
        {
            String result = getStringProperty(name);
            return result != null ? result : defaultValue;
        }
    
        public String getProperty(String name)
        {
            return JettyAdvancedProperties.getProperty(properties, name);
        }
    
        /**
         * Only registered keys are accepted. The text is converted to the runtime type of the
         * registered default before it is stored: "4096" for the backlog becomes the Integer 4096,
         * and "TRUE" for keep-alive becomes the Boolean true. A malformed number throws a
         * NumberFormatException, and nothing is stored.
         */
        public void setProperty(String name, String value)
        {
            if (!defaults.containsKey(name))
                throw new RuntimeException("Unknown advanced property");
    
            Object defaultValue = JettyAdvancedProperties.getDefaultProperty(name);
            if (defaultValue instanceof String)
                properties.put(name, value);
            else if (defaultValue instanceof Integer)
                properties.put(name, Integer.parseInt(value));
            else if (defaultValue instanceof Long)
                properties.put(name, Long.parseLong(value));
            else if (defaultValue instanceof Boolean)
                properties.put(name, Boolean.parseBoolean(value));
            else
                throw new RuntimeException("Unexpected class of property value");
        }
        
        /**
         * Logs one line per registered key in registration order, showing the override when one is
         * present and the default otherwise. Keys are removed from a private copy as they are
         * printed, so whatever remains afterwards has no registered default. For example, the
         * overrides {backlog = 4096, foo = 1} print the backlog as 4096 and then report foo as
         * unknown.
         */
        public void traceProperties(String acceptorName)
        {
            StringBuilder builder = new StringBuilder();

            // Working on a copy keeps the removals from changing the live override map.
            Map<Object, Object> copy = new HashMap<>(properties); 
            builder.append(defaults.entrySet().stream().
                            map(e -> e.getKey() + " = "
                                            + Objects.toString(copy.remove(e.getKey()),
                                                            Objects.toString(e.getValue().getValue())
                                                            )
                            ).collect(Collectors.joining("\n")));

            Trace.logDebug(this, "HTTP server '" + acceptorName + "' properties:\n" + builder.toString());

            if (!copy.isEmpty())
            {
                // Reuses the builder for the second message, since its earlier content has already
                // been logged.
                builder.setLength(0);
                copy.forEach((key, value) ->
                {
                    builder.append("\n").append(key).append(" = ").append(value);
                } );

                Trace.logDebug(this, "WARNING: HTTP server '" + acceptorName + "' unknown properties: " + builder.toString());
            }
        }
    }
    
    /**
     * Wraps the given map without copying it. A null map makes every getter return the registered
     * defaults.
     */
    public static Properties build(Map<Object, Object> properties)
    {
        return new Properties(properties);
    }
    
    /**
     * Merges the acceptor's persistent advanced properties first and its transient ones second
     * into a new java.util.Properties, so a transient value replaces a persistent one with the
     * same key. The result is detached from the configuration, so setProperty on it does not
     * change the configuration's maps. Because java.util.Properties is a Hashtable, it rejects
     * null keys and values during putAll.
     */
    public static Properties build(HTTPAcceptorConfiguration configuration)
    {
        Properties result = null;
        java.util.Properties properties = new java.util.Properties();
        properties.putAll(configuration.getAdvancedProperties());
        properties.putAll(configuration.getTransientAdvancedProperties());
        result = new Properties(properties);
        return result;
    }
}
