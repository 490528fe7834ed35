/*
 * Defines the "set session discovery properties" command, which applies a parenthesised list of
 * name/value pairs to the tool's discovery settings. convertDslToSl collects the list into a Map.
 * invoke fetches the active discovery module configuration once and sends each entry through
 * setParameter. setParameter calls the matching callable setter and then copies the raw pair into
 * that configuration when it exists. An unknown name throws FabricException and stops the loop,
 * but entries handled before it stay applied.
 */
package com.alvitra.tools.slang;

import com.alvitra.runtime.mf.operation.SetParametersModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.discovery.DiscoveryModuleConfiguration;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;

import java.util.Map;

/**
 * DSL: set session discovery properties {@literal <parameters>}
 *
 */
class SetSessionDiscoveryPropertiesOperation extends AbstractSessionOperation
{
    public static final String NAME = "set session discovery properties";

    public SetSessionDiscoveryPropertiesOperation()
    {
        createDSLSyntax(NAME);
        syntax.setAction("SET SESSION DISCOVERY PROPERTIES");
        // The modifier is registered under the key "Properties", the same key convertDslToSl reads
        // back.
        syntax.addModifier(new SetParametersModifier("", "Properties").setSyntaxHintSpace());
        syntax.setDescription("Sets the specified configuration properties that are used to discover available"
                + " links for connection.");
        syntax.setSyntaxDescription("The following parameters are supported:\n"
                + "\n"
                + "   fabricDirectory       - Path to file containing the Directory Table.\n"
                + "                           Directory Table contains links that the tool can connect to.\n"
                + "   multicastEnabled      - Enables or disables multicast (UDP) discovery.\n"
                + "                           Multicast response contains links that the tool can connect to.\n"
                + "   multicastWaitingTime  - Wait time (in seconds) of multicast response.\n"
                + "                           If the time is negative (< 0) the module does not wait for multicast responses.\n"
                + "   multicastAddress      - Address (host:port) that is used for sending multicast requests.");
        syntax.setExamples(NAME + " (fabricDirectory = 'DirectoryTable.xdo')\n"
                         + NAME + " (multicastEnabled = 'true', multicastWaitingTime = '1', multicastAddress = '230.0.0.0:8889')");
        syntax.addTag(OperationTag.discovery);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException
    {
        // For the example "(multicastEnabled = 'true', multicastWaitingTime = '1')", the resulting
        // map holds two entries with string values.
        return new Definition(SetParametersModifier.getValue(dsl, "Properties"));
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession ms, long timeout) throws Exception
    {
        // Read once before the loop, so every entry updates the same configuration object; it may
        // be null, which setParameter checks.
        DiscoveryModuleConfiguration conf = callable.getContext().getDiscoveryModuleFactory().getActiveModuleConfiguration();

        // Entries are processed in the map's iteration order, and an exception from any entry
        // aborts the rest of the loop.
        for (Map.Entry<String, String> entry : ((Definition)sl).properties.entrySet())
        {
            setParameter(entry.getKey(), entry.getValue(), conf);
        }

        return new SLResponse();
    }

    /**
     * Matches names case-insensitively, so "MulticastEnabled" and "multicastenabled" both hit the
     * same branch; anything else falls through to the exception.
     */
    private void setParameter(String name, String value, DiscoveryModuleConfiguration conf) throws Exception
    {
        if (name.equalsIgnoreCase("fabricDirectory"))
        {
            callable.setDiscoveryFabricDirectory(value);
        }
        else if (name.equalsIgnoreCase("multicastEnabled"))
        {
            // The string is converted to a boolean by SetParametersModifier.getBoolean before it
            // reaches the setter.
            callable.setDiscoveryMulticastEnabled(SetParametersModifier.getBoolean(name, value));
        }
        else if (name.equalsIgnoreCase("multicastWaitingTime"))
        {
            // Converted to a long number of seconds; the description gives negative values the
            // meaning "do not wait for responses".
            callable.setDiscoveryMulticastWaitingTime(SetParametersModifier.getLong(name, value));
        }
        else if (name.equalsIgnoreCase("multicastAddress"))
        {
            callable.setDiscoveryMulticastAddress(value);
        }
        else
        {
            // Thrown before the configuration update, so an unknown name never reaches conf.
            throw new FabricException("Unknown property '" + name + "'.");
        }

        // Reached only after the callable setter returns normally. The configuration receives the
        // name as the user spelled it and the unconverted string value.
        if (conf != null)
        {
            conf.setParameter(name, value);
        }
    }

    static class Definition extends AbstractSLStatement
    {
        /**
         * Property names mapped to their raw string values, as collected from the statement.
         */
        private Map<String, String> properties;

        Definition(Map<String, String> properties)
        {
            super(NAME);

            this.properties = properties;
        }
    }
}
