package com.alvitra.sef.dispatcher;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.stats.threshold.ThresholdAdvisoryType;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.exchange.ClientThresholdAdvisory;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.FabricExchangeException;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.security.UserState;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher, OutOfMemoryErrorHandler {
    
    transient RuntimeContext context;
    
    transient MacroProcessor macroProcessor;
    
    transient SysplexSynchronizer sysplexSynchronizer;
    
    /**
     * Checks configuration parameters and replaces missing ones with defaults.
     *
     * @return
     * true if the Exchange should be saved
     *
     * @throws FabricExchangeException
     * if a parameter is invalid
     */
    @Override
    boolean initConfigurationParameters() throws FabricExchangeException {
        // needSave is reassigned, not OR-ed, by each default below; logWarningOnNullParameter's
        // result decides the final value whenever a later parameter is null.
        boolean needSave = super.initConfigurationParameters();
        if ( scavenger == null ) {
            scavenger = new Scavenger();
        }
        scavenger.init(this);
        if ( scavenger.reconnectInterval == null ) {
            needSave = logWarningOnNullParameter("scavenger.reconnectInterval", Long.valueOf(30L));
            scavenger.reconnectInterval = 30L;
        }
        // Runs even when the value came from storage, so a stored zero or negative interval fails
        // initialization with code 6007.
        checkScavengerReconnectInterval(scavenger.reconnectInterval);
        if ( threadMonitorInterval == null ) {
            needSave = logWarningOnNullParameter("threadMonitorInterval", Long.valueOf(60L));
            threadMonitorInterval = 60L;
        }
        if ( blockedThreadAdvisoryThreshold == null ) {
            needSave = logWarningOnNullParameter("blockedThreadAdvisoryThreshold", Long.valueOf(900L));
            blockedThreadAdvisoryThreshold = 900L;
        }
        if ( anonymousUser == null ) {
            needSave = logWarningOnNullParameter("anonymousUser", DEFAULT_ANONYMOUS_USER);
            anonymousUser = DEFAULT_ANONYMOUS_USER;
        }
        // An empty map is normalized to null so that null alone means "no thresholds";
        // setClientThresholds and getClientThresholdsString rely on that.
        if ( clientThresholds != null && clientThresholds.isEmpty() ) {
            clientThresholds = null;
            needSave = true;
        }
        return needSave;
    }
    
    // start scavenger settings
    
    /**
     * Contains scavenger settings for the Exchange
     */
    Scavenger scavenger = new Scavenger();
    
    /**
     * @see FabricExchange#getScavengerReconnectAttempts()
     */
    @Override
    public int getScavengerReconnectAttempts() {
        return scavenger.reconnectAttempts;
    }

    /**
     * @see FabricExchange#setScavengerReconnectAttempts(int)
     */
    @Override
    public synchronized void setScavengerReconnectAttempts(int reconnectAttempts) {
        // Saves only on an actual change, so setting the current value again does not write the
        // Exchange.
        if ( scavenger.reconnectAttempts != reconnectAttempts ) {
            scavenger.setReconnectAttempts(reconnectAttempts);
            context.saveExchange();
        }
    }

    /**
     * @see FabricExchange#getScavengerReconnectInterval()
     */
    @Override
    public long getScavengerReconnectInterval() {
        return scavenger.reconnectInterval;
    }

    /**
     * @see FabricExchange#setScavengerReconnectInterval(long)
     */
    @Override
    public synchronized void setScavengerReconnectInterval(long reconnectInterval) throws FabricExchangeException {
        // Validation comes before the comparison, so a non-positive value is rejected even if it
        // matches the stored one.
        checkScavengerReconnectInterval(reconnectInterval);
        if ( scavenger.reconnectInterval != reconnectInterval ) {
            scavenger.setReconnectInterval(reconnectInterval);
            context.saveExchange();
        }
    }
    
    /**
     * Zero is rejected too, since the interval must be strictly positive.
     */
    private void checkScavengerReconnectInterval(long reconnectInterval) throws FabricExchangeException {
        if ( reconnectInterval <= 0L ) {
            throw new FabricExchangeException(6007, "Scavenger reconnect interval must be positive.");
        }
    }
    
    // end scavenger settings
    
    // start defaults for anonymous registration

    /**
     * Defines default setting for anonymous registration. This setting applies in all cases except
     * authentication already has been successfully made.  
     */
    boolean anonymousRegistration = true;
    
    /**
     * Defines default setting for anonymous user. This setting applies in all cases except
     * authentication already has been successfully made.  
     */
    UserState anonymousUser = DEFAULT_ANONYMOUS_USER;
    
    /**
     * @see RuntimeExchange#anonymousRegistration()
     */
    @Override
    public boolean anonymousRegistration() {
        return anonymousRegistration;
    }

    /**
     * @see RuntimeExchange#setAnonymousRegistration(boolean)
     */
    @Override
    public void setAnonymousRegistration(boolean anonymousRegistration) throws FabricExchangeException {
        try {
            sysplexSynchronizer.invoke(SET_ANONYMOUS_REGISTRATION_METHOD, anonymousRegistration);
        } catch (Exception e) {
            if ( e instanceof FabricExchangeException ) {
                throw (FabricExchangeException)e;
            }
            throw new FabricExchangeException(6011, "Unexpected exception", e);
        }
    }
    
    private static final Method SET_ANONYMOUS_REGISTRATION_METHOD;
    
    /**
     * Only an actual change is checked and broadcast. Inside a sysplex the change requires an
     * administrator, and the local value is set and saved before the acknowledged broadcast to the
     * other nodes.
     */
    private void doSetAnonymousRegistration(boolean anonymousRegistration) throws FabricExchangeException {
        if ( this.anonymousRegistration != anonymousRegistration ) {
            if ( inSysplex() && !context.securityContext.getUser().isAdministrator() ) {
                throw new FabricExchangeException(6092, "User '" + context.getUserName() + "' has insufficient rights to change 'anonymousRegistration' parameter.");
            }
            doSetAnonymousRegistrationCore(anonymousRegistration);
            // Broadcasts event to all Runtimes in cluster.
            broadcastWithAckToNodes(120, Boolean.valueOf(anonymousRegistration));
        }
    }
    
    private class SetAnonymousRegistrationEventListener  extends InternalEventListenerWithAck<Boolean, ExchangeConnection>  {
        @Override
        void onEvent(FabricAddress source, Boolean anonymousRegistration, ExchangeConnection connection) throws Exception
        {
            // Peers apply the value directly without the rights check or another broadcast, so the
            // change does not echo around the cluster.
            doSetAnonymousRegistrationCore(anonymousRegistration);
        }
    }
    
    private void doSetAnonymousRegistrationCore(boolean anonymousRegistration) {
        this.anonymousRegistration = anonymousRegistration;
        context.saveExchange();
    }

    /**
     * @see RuntimeExchange#getAnonymousUser()
     */
    @Override
    public UserState getAnonymousUser() {
        return anonymousUser;
    }

    /**
     * @see RuntimeExchange#setAnonymousUser(UserState)
     */
    @Override
    public void setAnonymousUser(UserState anonymousUser) throws FabricExchangeException {
        try {
            sysplexSynchronizer.invoke(SET_ANONYMOUS_USER_METHOD, anonymousUser);
        } catch (Exception e) {
            if ( e instanceof FabricExchangeException ) {
                throw (FabricExchangeException)e;
            }
            throw new FabricExchangeException(6011, "Unexpected exception", e);
        }
    }
    
    private static final Method SET_ANONYMOUS_USER_METHOD;
    
    private void doSetAnonymousUser(UserState anonymousUser) throws FabricExchangeException {
        // States are compared by reference, which works for constants such as UserState.ENABLED.
        if ( this.anonymousUser != anonymousUser ) {
            if ( inSysplex() && !context.securityContext.getUser().isAdministrator() ) {
                throw new FabricExchangeException(6092, "User '" + context.getUserName() + "' has insufficient rights to change 'anonymousUser' parameter.");
            }
            // Only ENABLED and DISABLED are accepted, and the check runs after the rights check.
            if ( anonymousUser != UserState.ENABLED && anonymousUser != UserState.DISABLED ) {
                throw new FabricExchangeException(6007, "Invalid value '" + anonymousUser + "' for parameter 'anonymousUser'.");
            }
            doSetAnonymousUserCore(anonymousUser);
            // Broadcasts event to all Runtimes in cluster.
            broadcastWithAckToNodes(159, anonymousUser);
        }
    }
    
    private class SetAnonymousUserEventListener  extends InternalEventListenerWithAck<UserState, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress source, UserState anonymousUser, ExchangeConnection connection) throws Exception {
            doSetAnonymousUserCore(anonymousUser);
        }
    }
    
    private void doSetAnonymousUserCore(UserState anonymousUser) {
        this.anonymousUser = anonymousUser;
        context.saveExchange();
    }
    
    // end defaults for anonymous access
    
    // start blocked thread monitoring
    
    /**
     * Defines thread monitor interval. Value zero means
     * Thread Monitor is disabled
     */
    Long threadMonitorInterval = 60L;
    
    /**
     * Defines long-time blocked thread advisory threshold. 
     * Value zero means Advisory is disabled.
     */
    Long blockedThreadAdvisoryThreshold = 900L;
    
    /**
     * Defines thread monitor worker
     */
    transient ThreadMonitor threadMonitor;
    
    /**
     * @see FabricExchange#getThreadMonitorInterval()
     */
    @Override
    public long getThreadMonitorInterval() {
        return threadMonitorInterval;
    }

    /**
     * @see FabricExchange#setThreadMonitorInterval(long)
     */
    @Override
    public synchronized void setThreadMonitorInterval(long monitorInterval) {
        // A change between two non-positive values, e.g. 0 to -5, is ignored because both mean
        // disabled; only transitions involving a positive value reconfigure and save.
        if ( threadMonitorInterval != monitorInterval && (threadMonitorInterval > 0 || monitorInterval > 0 ) ) {
            if ( threadMonitorInterval > 0L && monitorInterval <= 0L ) {
                logWarning("Parameter 'threadMonitorInterval' is non-positive. Thread monitor will be disabled.");
            }
            threadMonitorInterval = monitorInterval;
            // setThreadMonitor destroys the monitor on a non-positive interval, retimes an
            // existing one, or creates and starts one when none exists.
            setThreadMonitor(true);
            context.saveExchange();
        }
    }
    
    /**
     * Creates, reconfigures or destroys thread monitor depending
     * on current settings.
     */
    private void setThreadMonitor(boolean start) {
        try {
            if ( threadMonitor != null ) {
                if ( threadMonitorInterval <= 0 ) {
                    destroyThreadMonitor();
                } else {
                    // The interval is held in seconds and the monitor takes milliseconds, so the
                    // default 60 becomes 60000.
                    threadMonitor.setTimeout(threadMonitorInterval * 1000);
                }
            } else {
                if ( threadMonitorInterval > 0 ) {
                    threadMonitor = new ThreadMonitor(threadMonitorInterval * 1000);
                    if ( start ) {
                        threadMonitor.start();
                    }
                }
            }
        } catch (FabricException ex) {
        }
    }
    
    private void destroyThreadMonitor() {
        if ( threadMonitor != null ) {
            threadMonitor.stop();
            threadMonitor = null;
        } 
    }
    
    /**
     * @see FabricExchange#getBlockedThreadAdvisoryThreshold()
     */
    @Override
    public long getBlockedThreadAdvisoryThreshold() {
        return blockedThreadAdvisoryThreshold;
    }
    
    /**
     * @see FabricExchange#setBlockedThreadAdvisoryThreshold(long)
     */
    @Override
    public synchronized void setBlockedThreadAdvisoryThreshold(long advisoryThreshold) {
        // As with the monitor interval, switching between two non-positive values is a no-op; zero
        // or below disables the advisory.
        if ( blockedThreadAdvisoryThreshold != advisoryThreshold && (blockedThreadAdvisoryThreshold > 0 || advisoryThreshold > 0 ) ) {
            if ( blockedThreadAdvisoryThreshold > 0L && advisoryThreshold <= 0L ) {
                logWarning("Parameter 'blockedThreadAdvisoryThreshold' is non-positive. Raising of BlockedThreadAdvisory will be disabled.");
            }
            blockedThreadAdvisoryThreshold = advisoryThreshold;
            context.saveExchange();
        }
    }

    // end blocked thread monitoring
    
    // start advisory events settings

    /** 
     * Defines client thresholds for each client protocol.
     */
    /* package */ Map<String, Integer> clientThresholds = null;
    
    /**
     * @see FabricExchange#getClientThresholds()
     */
    @Override
    public Map<String, Integer> getClientThresholds() {
        // Returns a copy so callers cannot change the thresholds without going through the setter;
        // null stays null.
        return clientThresholds != null ? new HashMap<String, Integer>(clientThresholds) : null;
    }
    
    /**
     * @see FabricExchange#setClientThresholds(java.util.Map)
     */
    @Override
    public synchronized void setClientThresholds(Map<String, Integer> clientThresholds) throws FabricExchangeException {
        // A null or empty argument clears every threshold and processor, while a non-empty map is
        // merged: listed protocols are added, changed, or removed, and unlisted ones stay.
        if ( clientThresholds != null && !clientThresholds.isEmpty() ) {
            boolean needSave = false;
            if ( this.clientThresholds == null ) {
                this.clientThresholds = new HashMap<String, Integer>();
            }
            for ( Map.Entry<String, Integer> entry : clientThresholds.entrySet() ) {
                // Validation happens entry by entry, so an invalid protocol or null threshold
                // throws after earlier entries have already been applied, and no save happens in
                // that case.
                String protocol = checkClientProtocol(entry.getKey());
                int threshold = checkClientThreshold(entry.getValue());
                // A threshold of zero or below means remove that protocol's threshold; removing a
                // protocol that is not present changes nothing.
                if ( threshold > 0 ) {
                    if ( !this.clientThresholds.containsKey(protocol) ) {
                        // Each update assigns true to needSave and never resets it, so one change
                        // anywhere in the loop is enough to trigger the save.
                        needSave = updateClientThreshold( () -> addClientThreshold(protocol, threshold) );
                    } else if ( this.clientThresholds.get(protocol) != threshold ) {
                        needSave = updateClientThreshold( () -> addClientThreshold(protocol, threshold) );
                    }
                } else  if ( this.clientThresholds.containsKey(protocol) ) {
                    needSave = updateClientThreshold( () -> { 
                            this.clientThresholds.remove(protocol); 
                            this.clientThresholdProcessors.remove(protocol);
                        });
                }
            }
            // Removing the last protocol restores the null-means-none rule.
            if ( this.clientThresholds.isEmpty() ) {
                this.clientThresholds = null;
            }
            if ( needSave ) {
                context.saveExchange();
            }
        } else if ( this.clientThresholds != null ) {
            this.clientThresholds = null;
            clientThresholdProcessors.clear();
            context.saveExchange();
        }
    }

    private String checkClientProtocol(String protocol) throws FabricExchangeException {
        if ( protocol == null 
          || !(protocol.equals("*") || protocol.equalsIgnoreCase("TLP") 
          || protocol.equalsIgnoreCase("HTTP") || protocol.equalsIgnoreCase("XMPP"))) {
            throw new FabricExchangeException(6007, "Invalid protocol '"  + protocol + "' in parameter 'clientThresholds'.");
        }
        // Keys are uppercased, so "http" and "HTTP" map to one entry, which matches the fixed
        // names used by getClientThresholdsString.
        return protocol.toUpperCase();
    }

    private int checkClientThreshold(Integer threshold) throws FabricExchangeException {
        if ( threshold != null ) {
            return threshold.intValue();
        }
        throw new FabricExchangeException(6004, "Null threshold in parameter 'clientThresholds'.");
    }
    
    /**
     * Thresholds and processors are kept in step under the same key; replacing a threshold creates
     * a new processor whose state starts at BELOW_THRESHOLD.
     */
    private void addClientThreshold(String key, Integer value) {
        clientThresholds.put(key, value);
        clientThresholdProcessors.put(key, new ClientThresholdProcessor(key, value));
    }

    private boolean updateClientThreshold(Runnable r) {
        r.run();
        return true;
    }
    
    /**
     * Returns clientThresholds as text string
     * 
     * @return 
     * clientThresholds or "n/a" if clientThresholds is null
     */
    private synchronized String getClientThresholdsString() {
        if ( clientThresholds == null ) {
            return "n/a";
        } else {
            StringBuilder builder = new StringBuilder();
            addThreshold("*", builder);
            addThreshold("TLP", builder);
            addThreshold("HTTP", builder);
            addThreshold("XMPP", builder);
            // Removes the trailing comma, e.g. "*:5,HTTP:10," becomes "*:5,HTTP:10". Because the
            // map is non-null only when it holds at least one of these four keys, a comma is
            // always present here.
            builder.deleteCharAt(builder.lastIndexOf(","));
            return builder.toString();
        } 
    }
    
    private void addThreshold(String type, StringBuilder result) {
        if ( clientThresholds.containsKey(type) ) {
            result.append(type).append(":")
                  .append(clientThresholds.get(type))
                  .append(',');
        }
    }
    
    /**
     * Fires ClientThresholdAdvisory events when the client count
     * crosses the threshold in either direction
     */
    private class ClientThresholdProcessor {
        String protocol;
        int threshold;
        ThresholdAdvisoryType type = ThresholdAdvisoryType.BELOW_THRESHOLD;
        
        ClientThresholdProcessor(String protocol, int threshold) {
            this.protocol = protocol;
            this.threshold = threshold;
        }
        
        /**
         * The advisory fires only when the count crosses the threshold, not on every call.
         * Reaching the threshold exactly counts as above: with threshold 10, count 10 raises ABOVE
         * and count 9 raises BELOW.
         */
        void process(int clientsCount) {
            if ( type == ThresholdAdvisoryType.BELOW_THRESHOLD ) {
                if ( clientsCount >= threshold ) {
                    type = ThresholdAdvisoryType.ABOVE_THRESHOLD;
                    raiseAdvisory(clientsCount);
                }
            } else {
                if ( clientsCount < threshold ) {
                    type = ThresholdAdvisoryType.BELOW_THRESHOLD;
                    raiseAdvisory(clientsCount);
                }
            }
        }
        
        private void raiseAdvisory(int clientsCount) {
            raiseSystemAdvisory(new ClientThresholdAdvisory(protocol, type, threshold, clientsCount));
        }
    }
    
    /**
     * Maps protocol name to ClientThresholdProcessor.
     */
    transient Map<String, ClientThresholdProcessor> clientThresholdProcessors;
    
    // end advisory events settings
    
    // start advanced parameters
    
    private static final Method SET_ADVANCED_PARAMETER_METHOD;
    
    /**
     * Defines advanced exchange parameters.
     */
    Map<String, String> advancedParameters = new HashMap<String, String>();
    
    /**
     * Time to wait for an application host to respond during
     * broadcast communications, in milliseconds once initialized.
     */
    transient long broadcastReplyTimeout = 15;
    
    /**
     * Token delay in seconds.
     */
    transient long tokenDelay = 10;
    
    /**
     * Time interval between checking tokens states,
     * in milliseconds once initialized.
     */
    transient long tokenMonitorInterval = 60;
    
    /**
     * Fast fail timeout, in milliseconds once initialized.
     */
    transient long fastFailTimeout = 120;
    
    /**
     * Default authentication policy for all Web Apps
     */
    transient boolean webAppTokenAuthentication = true;
    
    /**
     * Maximum depth of the group event queue.
     */ 
    transient long groupEventQueueMaxDepth = 1000;
    
    /**
     * Flush interval of the group event queue,
     * in milliseconds once initialized.
     */
    transient long groupEventQueueFlushInterval = 60;
    
    /**
     * Method fills Advanced Parameters with default values
     */
    private void addDefaultAdvancedParameters() {
        advancedParameters.put("connectionTimeout", Long.toString(10L));
        advancedParameters.put("replyTimeout", Long.toString(10L));
        advancedParameters.put("fastReplyTimeout", Long.toString(5L));
        advancedParameters.put("longReplyTimeout", Long.toString(30L));
        advancedParameters.put("broadcastReplyTimeout", Long.toString(15L));
        advancedParameters.put("tokenDelay", Long.toString(10L));
        advancedParameters.put("tokenMonitorInterval", Long.toString(60L));
        advancedParameters.put("fastFailTimeout", Long.toString(120L));
        advancedParameters.put("accessorMonitorInterval", Long.toString(60L));
        advancedParameters.put("accessorPoolSize", Long.toString(-1L));
        advancedParameters.put("accessorPoolExpirationTimeout", Long.toString(-1L));
        advancedParameters.put("nodeWeight", Long.toString(0L));
        advancedParameters.put("webAppTokenAuthentication", Boolean.toString(true));
    }
    
    /**
     * @return
     * true if Advanced Parameters Map contain all parameters
     */
    private boolean isAllAdvancedParametersSet() {
        return advancedParameters.containsKey("connectionTimeout")
            && advancedParameters.containsKey("replyTimeout")
            && advancedParameters.containsKey("fastReplyTimeout")
            && advancedParameters.containsKey("longReplyTimeout")
            && advancedParameters.containsKey("broadcastReplyTimeout")
            && advancedParameters.containsKey("tokenDelay")
            && advancedParameters.containsKey("tokenMonitorInterval")
            && advancedParameters.containsKey("fastFailTimeout")
            && advancedParameters.containsKey("accessorPoolSize")
            && advancedParameters.containsKey("accessorPoolExpirationTimeout")
            && advancedParameters.containsKey("accessorMonitorInterval")
            && advancedParameters.containsKey("nodeWeight")
            && advancedParameters.containsKey("webAppTokenAuthentication");
    }
    
    private enum NumericParameterType {
        POSITIVE , NON_NEGATIVE , ANY;
        
        void validate(String name, long value) throws FabricExchangeException {
            switch (this) {
            case POSITIVE:
                if ( value <= 0L ) {
                    throw new FabricExchangeException(6007, "Parameter '" + name + "' must be positive.");
                }
                break;
            case NON_NEGATIVE:
                if ( value < 0L ) {
                    throw new FabricExchangeException(6007, "Parameter '" + name + "' must not be negative.");
                }
                break;
            case ANY:
                break;
            }
        }
    }
    
    /**
     * A missing key is logged, given the default, and written into the map without checking the
     * default against the type. A present key is validated against the type and returned instead.
     */
    private long initParameter(String parameter, long value, NumericParameterType type) throws FabricExchangeException {
        String parameterStr = advancedParameters.get(parameter);
        if ( parameterStr == null ) {
            logWarningOnNullParameter(parameter, value, true);
            advancedParameters.put(parameter, Long.toString(value));
            return value;
        } else {
            return resolveAdvancedParameter(parameter, parameterStr, type);
        }
    }
    
    private boolean initParameter(String parameter, boolean value) throws FabricExchangeException {
        String parameterStr = advancedParameters.get(parameter);
        if ( parameterStr == null ) {
            logWarningOnNullParameter(parameter, value, true);
            advancedParameters.put(parameter, Boolean.toString(value));
            return value;
        } else {
            return resolveAdvancedParameter(parameter, parameterStr);
        }
    }
    
    /**
     * Initializes long value which can be negative, positive or zero.
     *
     * @param parameter
     * parameter name
     *
     * @param value
     * default value of parameter
     *
     * @return
     * parameter value
     *
     * @throws FabricExchangeException
     * if the stored value is invalid
     */
    private long initParameter(String parameter, long value) throws FabricExchangeException {
        return initParameter(parameter, value, NumericParameterType.ANY);
    }

    /**
     * Initializes long value which must be positive.
     *
     * @param parameter
     * parameter name
     *
     * @param value
     * default value of parameter
     *
     * @return
     * parameter value
     *
     * @throws FabricExchangeException
     * if the stored value is invalid
     */
    private long initPositiveParameter(String parameter, long value) throws FabricExchangeException {
        return initParameter(parameter, value, NumericParameterType.POSITIVE);
    }

    /**
     * Initializes Advanced Parameters
     *
     * @return
     * true if parameters should be saved
     *
     * @throws FabricExchangeException
     * if initialization failed
     */
    private boolean initAdvancedParameters() throws FabricExchangeException {
        macroProcessor = new MacroProcessor();
        
        boolean needStore = false;

        if ( advancedParameters == null ) {
            advancedParameters = new HashMap<String, String>();
            addDefaultAdvancedParameters();
            needStore = true;
        } 
        
        if ( !isAllAdvancedParametersSet() ) {
            needStore = true;
        }

        // Stored values are in seconds and the fields hold milliseconds, so replyTimeout "10"
        // becomes 10000. tokenDelay, accessorMonitorInterval and groupEventQueueMaxDepth are kept
        // unscaled.
        connectionTimeout = initPositiveParameter("connectionTimeout", 10L) * 1000;
        replyTimeout = initPositiveParameter("replyTimeout", 10L) * 1000;
        fastReplyTimeout = initPositiveParameter("fastReplyTimeout", 5L) * 1000;
        longReplyTimeout = initPositiveParameter("longReplyTimeout", 30L) * 1000;
        broadcastReplyTimeout = initPositiveParameter("broadcastReplyTimeout", 15L) * 1000;
        tokenDelay = initPositiveParameter("tokenDelay", 10L);
        tokenMonitorInterval = initPositiveParameter("tokenMonitorInterval", 60L) * 1000;
        // fastFailTimeout is validated as ANY, so zero or a negative count of seconds is accepted
        // and scaled the same way, e.g. -2 becomes -2000.
        fastFailTimeout = initParameter("fastFailTimeout", 120L) * 1000;
        accessorMonitorInterval = initParameter("accessorMonitorInterval", 60L);
        // The results are not kept in a field; the call only validates the stored value or fills
        // in the default -1 so the key exists.
        initParameter("accessorPoolSize", -1L);
        initParameter("accessorPoolExpirationTimeout", -1L);
        initParameter("nodeWeight", 0L, NumericParameterType.NON_NEGATIVE);
        webAppTokenAuthentication = initParameter("webAppTokenAuthentication", true);
        // These two keys are not in the default set or the completeness check, so a map missing
        // only them leaves needStore false even though initParameter adds them to the map.
        groupEventQueueMaxDepth = initPositiveParameter("groupEventQueueMaxDepth", 1000);
        groupEventQueueFlushInterval = initPositiveParameter("groupEventQueueFlushInterval", 60) * 1000;

        // needStore is true when any known key was absent on entry, even though initParameter has
        // since filled the gap in memory; the caller uses it to persist the now-complete map.
        return needStore;
    }

    /**
     * @see FabricExchange#getAdvancedParameter(String)
     */
    @Override
    public synchronized String getAdvancedParameter(String name) {
        return advancedParameters.get(name);
    }
    
    /**
     * @see FabricExchange#setAdvancedParameter(String, String)
     */
    @Override
    public void setAdvancedParameter(String parameter, String value) throws FabricExchangeException {
        // The lookup serves as both the old-value source and the whitelist: only keys already
        // present in advancedParameters can be set, so a key never initialized is rejected as
        // unknown.
        String oldValue = getAdvancedParameter(parameter);
        if ( oldValue == null ) {
            throw new FabricExchangeException(6008, "Unknown Exchange parameter '" + parameter + "'.");
        }
        // Parameters handled in this block are applied and saved on this node only and return
        // early; any other known key falls through to the cluster-wide invoke below.
        synchronized (this) {
            if ( parameter.equals("connectionTimeout") ) {
                if ( !oldValue.equals(value) ) {
                    connectionTimeout = resolvePositiveAdvancedParameter(parameter, value) * 1000;
                    saveAdvancedParameter(parameter, value);
                }
                return;
            }
            if ( parameter.equals("tokenMonitorInterval") ) {
                if ( !oldValue.equals(value) ) {
                    tokenMonitorInterval = resolvePositiveAdvancedParameter(parameter, value) * 1000;
                    // The true flag marks the token monitor interval, while the fastFailTimeout
                    // branch below passes the same setter false with the fast fail value.
                    sysplexSynchronizer.setTokenMonitorInterval(tokenMonitorInterval , true);
                    saveAdvancedParameter(parameter, value);
                }
                return;
            }
            if ( parameter.equals("fastFailTimeout") ) {
                if ( !oldValue.equals(value) ) {
                    fastFailTimeout = resolveAdvancedParameter(parameter, value, NumericParameterType.ANY) * 1000;
                    sysplexSynchronizer.setTokenMonitorInterval(fastFailTimeout, false);
                    saveAdvancedParameter(parameter, value);
                }
                return;
            }
            if ( parameter.equals("accessorMonitorInterval") ) {
                if ( !oldValue.equals(value) ) {
                    accessorMonitorInterval = resolveAdvancedParameter(parameter, value, NumericParameterType.ANY);
                    setAccessorMonitor(true);
                    saveAdvancedParameter(parameter, value);
                }
                return;
            }
            if ( parameter.equals("accessorPoolSize") || parameter.equals("accessorPoolExpirationTimeout") ) {
                if ( !oldValue.equals(value) ) {
                    saveAdvancedParameter(parameter, value);
                }
                return;
            }
            // The group event queue settings are applied in memory but not passed to
            // saveAdvancedParameter, so the map entry keeps its old value.
            if ( parameter.equals("groupEventQueueMaxDepth") ) {
                if ( !oldValue.equals(value) ) {
                    groupEventQueueMaxDepth = resolvePositiveAdvancedParameter(parameter, value);
                }
                return;
            }
            if ( parameter.equals("groupEventQueueFlushInterval") ) {
                if ( !oldValue.equals(value) ) {
                    groupEventQueueFlushInterval = resolvePositiveAdvancedParameter(parameter, value) * 1000;
                }
                return;
            }
        }
        try {
            // Wrapping keeps the declared exception type: FabricExchangeException thrown by the
            // target passes through unchanged and anything else becomes code 6011.
            sysplexSynchronizer.invoke(SET_ADVANCED_PARAMETER_METHOD, parameter, value);
        } catch (Exception e) {
            if ( e instanceof FabricExchangeException ) {
                throw (FabricExchangeException)e;
            }
            throw new FabricExchangeException(6011, "Unexpected exception", e);
        }
    }
    
    // end advanced parameters
}
