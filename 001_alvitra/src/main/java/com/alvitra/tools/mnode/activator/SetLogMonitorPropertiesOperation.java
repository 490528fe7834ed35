/*
 * Defines a console command that applies a map of named properties to the Log Monitor, locally or
 * on all nodes with 'at domain'. convertDslToSl captures the at-domain flag and the property map
 * in a Definition. invoke hands it to the inherited broadcast-aware overload, and invokeLocal does
 * the per-node work. autoStart is applied directly to the monitor. Every other recognised key
 * updates a forwarder configuration that is fetched or created, passed to checkName, and then
 * stored back on the monitor.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.lib.concurrent.ThreadPoolType;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.runtime.mf.operation.SetParametersModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.tools.log.monitor.LogEventForwarderConfiguration;
import com.alvitra.tools.log.monitor.LogMonitor;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets the specified configuration properties of the Log Monitor.
 */
class SetLogMonitorPropertiesOperation extends AbstractLogMonitorOperation
{
    public static final String NAME = "set log monitor properties";

    /**
     * These are the property keys as they must appear in the map. invokeLocal compares them with
     * equals, so only these exact spellings are recognised.
     */
    public static final String NAME_PARAMETER           = "configurationName";
    public static final String URL_PARAMETER            = "url";
    public static final String USER_PARAMETER           = "user";
    public static final String PASSWORD_PARAMETER       = "password";
    public static final String RECONNECT_ATTEMPTS_PARAMETER = "reconnectAttempts";
    public static final String RECONNECT_INTERVAL_PARAMETER = "reconnectInterval";
    public static final String EVENT_SCOPE_PARAMETER = "eventScope";
    public static final String NO_LOCAL_PARAMETER = "noLocal";
    public static final String AUTO_START_PARAMETER = "autoStart";

    public SetLogMonitorPropertiesOperation()
    {
        super();

        createDSLSyntax(NAME);

        syntax.setAction("SET LOG MONITOR PROPERTIES");

        syntax.addModifier(new SetParametersModifier("", "Properties").setSyntaxHint(SyntaxHint.SPACE));

        addAtDomainModifier();

        syntax.setDescription("Sets the specified configuration properties of the Log Monitor.");

        syntax.setSyntaxDescription("set log monitor properties           - Sets the specified properties in the current Log Monitor.\n" +
                "set log monitor properties at domain - Sets the specified properties globally in all Log Monitors of the sysplex.\n\n" +
                "The following properties are supported:\n\n" +
                "   url               - Forwarding URL of the target system used for machine data collections and analysis.\n" +
                "   user              - User name that is used to connect to the target system.\n" +
                "   password          - User password that is used to connect to the target system.\n" +
                "   reconnectAttempts - Number of reconnect attempts to the target system after connection break.\n" +
                "                       Negative value means that a number of reconnect attempts is not limited (until successful connecting).\n" +
                "                       Default value is -1.\n" +
                "   reconnectInterval - Time (in seconds) between successive reconnect attempts to the target system after connection break.\n" +
                "                       Default value is 30 seconds.\n" +
                "   configurationName - Name of the monitor configuration that will be obtained from the target system.\n" +
                "                       Default value is <Domain>-<MNodeName> (e.g. Domain1-MNode1).\n" +
                "   eventScope        - Scope of Log Event that is sent by Log Monitor.\n" +
                "                       Possible values are OBSERVABLE and GLOBAL. Default value is GLOBAL.\n" +
                "   noLocal           - Specifies if Log Monitor should send Log Events to the target system only.\n" +
                "                       If the value is false, Log Monitor will send the events to the local Management Node.\n" +
                "                       Default value is true.\n" +
                "   autoStart         - Specifies if Log Monitor should be automatically started during start-up of Activator.");

        syntax.setExamples("set log monitor properties (url = 'tlp://localhost:5555', user = 'Admin', password = 'Admin')\n" +
                "set log monitor properties (autoStart = 'true') at domain\n" +
                "set log monitor properties (eventScope = 'OBSERVABLE')\n" +
                "set log monitor properties (noLocal = 'false')");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
    {
        return new Definition(AtNodeOrAtDomainModifier.atDomain(dslStatement), SetParametersModifier.getValue(dslStatement, "Properties"));
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession session, long timeout) throws Exception
    {
        // The cast picks the inherited invoke overload that accepts a broadcast definition.
        return invoke((Definition)sl, session, timeout);
    }

    @Override
    public SLResponse invokeLocal(BroadcastDefinition def, AbstractMFSession session, long timeout) throws Exception
    {
        LogMonitor monitor = getLogMonitor();
        // Works on a private copy because entries are removed below, which leaves the Definition's
        // own map untouched.
        Map<String, String> properties = new HashMap<>(((Definition)def).getProperties());

        // autoStart is stored on the monitor, not in the forwarder configuration, so it is handled
        // and removed first. Left in the map, it would reach the unknown-parameter branch. Because
        // it is applied before the loop, it stays set even if a later key is rejected.
        if (properties.containsKey(AUTO_START_PARAMETER))
        {
            monitor.setAutoStart(SetParametersModifier.getBoolean(AUTO_START_PARAMETER, properties.remove(AUTO_START_PARAMETER)));
        }

        // An empty map at this point, such as input {autoStart='true'} alone, skips the forwarder
        // configuration entirely.
        if (!properties.isEmpty())
        {
            LogEventForwarderConfiguration config = null;
            // The configuration is only loaded when at least one forwarder key is present. A map
            // holding only unknown keys leaves config null, but the loop then throws on the first
            // such key before config is used.
            if (properties.containsKey(NAME_PARAMETER) || properties.containsKey(URL_PARAMETER)
                || properties.containsKey(USER_PARAMETER) || properties.containsKey(PASSWORD_PARAMETER)
                || properties.containsKey(RECONNECT_ATTEMPTS_PARAMETER) || properties.containsKey(RECONNECT_INTERVAL_PARAMETER)
                || properties.containsKey(EVENT_SCOPE_PARAMETER)
                || properties.containsKey(NO_LOCAL_PARAMETER))
            {
                config = monitor.getForwarderConfiguration();
                // When no configuration is stored yet, a fresh instance from the monitor is filled
                // in instead.
                if (config == null)
                    config = monitor.createForwarderConfigurationInstance();
            }
            for (Map.Entry<String, String> entry : properties.entrySet())
            {
                if (entry.getKey().equals(NAME_PARAMETER))
                {
                    config.setName(entry.getValue());
                }
                else if (entry.getKey().equals(URL_PARAMETER))
                {
                    config.setUrl(entry.getValue());
                }
                else if (entry.getKey().equals(USER_PARAMETER))
                {
                    config.setUserName(entry.getValue());
                }
                else if (entry.getKey().equals(PASSWORD_PARAMETER))
                {
                    config.setPassword(entry.getValue());
                }
                else if (entry.getKey().equals(RECONNECT_ATTEMPTS_PARAMETER))
                {
                    // Numeric and boolean values are parsed by SetParametersModifier helpers,
                    // which receive the property name along with the text.
                    config.setReconnectAttempts(SetParametersModifier.getInt(RECONNECT_ATTEMPTS_PARAMETER, entry.getValue()));
                }
                else if (entry.getKey().equals(RECONNECT_INTERVAL_PARAMETER))
                {
                    config.setReconnectInterval(SetParametersModifier.getLong(RECONNECT_INTERVAL_PARAMETER, entry.getValue()));
                }
                else if (entry.getKey().equals(EVENT_SCOPE_PARAMETER))
                {
                    // EventScope.valueOf needs the exact constant name, so 'OBSERVABLE' and
                    // 'GLOBAL' are accepted while 'global' throws IllegalArgumentException.
                    config.setEventScope(EventScope.valueOf(entry.getValue()));
                }
                else if (entry.getKey().equals(NO_LOCAL_PARAMETER))
                {
                    config.setNoLocal(SetParametersModifier.getBoolean(NO_LOCAL_PARAMETER, entry.getValue()));
                }
                else
                    throw new FabricException("Unknown parameter '" + entry.getKey() + "'.");
            }

            if (config != null)
            {
                // checkName runs on the finished configuration before it is stored, so a check
                // that throws leaves setForwarderConfiguration uncalled.
                callable.checkName(config);
                monitor.setForwarderConfiguration(config);
            }
        }

        return new SLResponse();
    }

    /**
     * Converts a text value to a ThreadPoolType constant and replaces any conversion failure with
     * a FabricException that names the property and the value.
     */
    private static ThreadPoolType getPoolType(String paramName, String value) throws Exception
    {
        try
        {
            return ThreadPoolType.valueOf(value);
        } catch (Exception e)
        {
            throw new FabricException("Invalid value '" + value + "' for property '" + paramName + "'.");
        }
    }

    /**
     * Carries the broadcast flag and the requested property map from convertDslToSl to
     * invokeLocal.
     */
    static class Definition extends BroadcastDefinition
    {
        private Map<String, String> properties;

        Definition(boolean broadcast, Map<String, String> properties)
        {
            super(NAME, broadcast);
            this.properties = properties;
        }

        public Map<String, String> getProperties()
        {
            // Returns a fresh copy on every call, so callers can modify the result without
            // affecting the stored map.
            return new HashMap<String, String>(properties);
        }
    }
}
