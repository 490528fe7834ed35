/*
 * Base for transport connection factory statements: it registers no extra set properties and maps
 * parsed properties directly onto a TransportFactory. setFactoryProperties builds three observers
 * and hands them to parseProperties. One applies a fixed list of property names, one writes user
 * properties into the factory's map, and one removes user properties from it.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.service.osf.transports.TransportFactory;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.BlockModifier;

abstract class AbstractAlterCreateTransportConnectionFactoryOperation extends AbstractAlterCreateConnectionFactoryOperation
{
    AbstractAlterCreateTransportConnectionFactoryOperation (String name, boolean alter)
    {
        // Scope is TRANSPORT; the constructor is package-private, so only classes in this package
        // can extend it.
        super(name, ListConnectionFactoriesOperation.FactoryScope.TRANSPORT, alter);
    }

    @Override
    protected String getFactoryType()
    {
        // Returns null, whereas the HTTP variant returns a fixed "HTTP" label.
        return null;
    }

    /**
     * Adds no entries; the property names this class accepts are the fixed list checked in
     * setFactoryProperties.
     */
    @Override
    protected void addSpecificFactorySetProperties(BlockModifier block)
    {
    }

    protected void setFactoryProperties (DSLStatement statement, final TransportFactory factory) throws Exception
    {
        // Numbers are parsed strictly: checkInterval as a long, and connectionTimeout and
        // reconnectionRetries as ints, so "5s" throws NumberFormatException. isReliable uses
        // parseBoolean, so anything but "true" in any case gives false. An unknown name throws,
        // which ends the calling onInvoke before it saves the factory.
        AbstractAlterCreateConnectionFactoryOperation.PropertyObserver onSetProperty = new AbstractAlterCreateConnectionFactoryOperation.PropertyObserver() {
            @Override
            public void onProperty(String propertyName, String propertyValue) throws Exception
            {
                //Set properties of the factory
                if (propertyName.equalsIgnoreCase("description"))
                    factory.setDescription(propertyValue);
                else if (propertyName.equalsIgnoreCase("url"))
                    factory.setDefaultUrl(propertyValue);
                else if (propertyName.equalsIgnoreCase("defaultUser"))
                    factory.setDefaultUser(propertyValue);
                else if (propertyName.equalsIgnoreCase("defaultPassword"))
                    factory.setDefaultPassword(propertyValue);
                else if (propertyName.equalsIgnoreCase("checkInterval"))
                    factory.setConnectionCheckInterval(Long.parseLong(propertyValue));
                else if (propertyName.equalsIgnoreCase("connectionTimeout"))
                    factory.setConnectionTimeout(Integer.parseInt(propertyValue));
                else if (propertyName.equalsIgnoreCase("reconnectionRetries"))
                    factory.setTransportReconnectRetries(Integer.parseInt(propertyValue));
                else if (propertyName.equalsIgnoreCase("isReliable"))
                    factory.setReliableConnection(Boolean.parseBoolean(propertyValue));
                else if (propertyName.equalsIgnoreCase("jdbcDriverClass"))
                    factory.setConnectionFactoryClass(propertyValue);
                else
                    throw new Exception("Unknown property name '" + propertyName + "'");
            }
        };

        // User properties are stored by name, so the last value given for a name wins.
        AbstractAlterCreateConnectionFactoryOperation.PropertyObserver onSetUserProperty = new AbstractAlterCreateConnectionFactoryOperation.PropertyObserver() {
            @Override
            public void onProperty(String propertyName, String propertyValue) throws Exception
            {
                factory.getProperties().put(propertyName, propertyValue);
            }
        };

        AbstractAlterCreateConnectionFactoryOperation.PropertyObserver onRemoveUserProperty = new AbstractAlterCreateConnectionFactoryOperation.PropertyObserver() {
            @Override
            public void onProperty(String propertyName, String propertyValue) throws Exception
            {
                factory.getProperties().remove(propertyName);
            }
        };

        // The anonymous observers capture the final factory parameter, so every change lands on
        // the same object the caller later saves.
        parseProperties(statement, onSetProperty,  onSetUserProperty,  onRemoveUserProperty);
    }
}
