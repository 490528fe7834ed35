/*
 * Base for client-scope connection factory operations: it fixes the scope to CLIENT, adds no extra
 * SET PROPERTIES entries and returns no default type, so invoke relies on the FactoryType parsed
 * from the statement. setFactoryProperties applies the parsed blocks to a ClientFactory through
 * getPropertyObserver, which the AWS variant also reuses as its fallback, and then calls the
 * specific-modifier hook.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.BlockModifier;

abstract class AbstractAlterCreateClientConnectionFactoryOperation extends AbstractAlterCreateConnectionFactoryOperation {


    AbstractAlterCreateClientConnectionFactoryOperation(final String name, boolean isAlterOperation) {
        super(name, ListConnectionFactoriesOperation.FactoryScope.CLIENT, isAlterOperation);
    }


    @Override
    protected String getFactoryType(){
        // Null makes invoke keep the FactoryType parsed from the statement; if that is null too,
        // onInvoke receives null.
        return null;
    }

    @Override
    protected void addSpecificFactorySetProperties(BlockModifier block) {

    }


    protected void parseAndSetSpecificFactoryMoidifiers(DSLStatement statement, ClientFactory factory) {
    }


    protected void setFactoryProperties(final DSLStatement statement, final ClientFactory factory) throws Exception {

        // Every line in SET PROPERTIES, including free-form name = value lines, goes through this
        // observer, so names outside its fixed list fail here; arbitrary keys have to go through
        // ADD PROPERTIES.
        final PropertyObserver onSetProperty = getPropertyObserver(factory);

        final PropertyObserver onSetUserProperty = (propertyName, propertyValue) -> factory.getProperties().put(propertyName, propertyValue);
        final PropertyObserver onRemoveUserProperty = (propertyName, propertyValue) -> factory.getProperties().remove(propertyName);

        // parse default properties and user properties
        parseProperties(statement, onSetProperty, onSetUserProperty, onRemoveUserProperty );

        parseAndSetSpecificFactoryMoidifiers( statement, factory );
    }

    /**
     * Builds a new observer bound to one factory; names are compared case-insensitively against a
     * fixed list.
     */
    static PropertyObserver getPropertyObserver(ClientFactory factory) {
        return (propertyName, propertyValue) -> {
            if (propertyName.equalsIgnoreCase("description")) {
                factory.setDescription(propertyValue);
            } else if (propertyName.equalsIgnoreCase("url")) {
                factory.setUrl(  propertyValue);
            }
            else if (propertyName.equalsIgnoreCase("defaultUser")) {
                factory.setDefaultUser( propertyValue);
            }
            else if (propertyName.equalsIgnoreCase("defaultPassword")) {
                factory.setDefaultPassword( propertyValue);
            }
            else if (propertyName.equalsIgnoreCase("checkInterval")) {
                // Numeric values go through Long.parseLong or Integer.parseInt, so a non-number
                // such as 'abc' throws NumberFormatException, which parsePropertiesBlock rewraps
                // with the line text.
                factory.setCheckInterval(Long.parseLong(propertyValue));
            }
            else if (propertyName.equalsIgnoreCase("connectionTimeout")) {
                factory.setConnectionTimeout(Integer.parseInt( propertyValue));
            }
            else if( propertyName.equalsIgnoreCase("reconnectionRetries")) {
                factory.setReconnectRetries(Integer.parseInt( propertyValue ));
            }
            else if( propertyName.equalsIgnoreCase("isReliable")) {
                // Boolean.parseBoolean never throws: only 'true' in any letter case gives true,
                // anything else, null included, gives false.
                factory.setReliable(Boolean.parseBoolean( propertyValue ));
            }
            else if( propertyName.equalsIgnoreCase("jdbcDriverClass")) {
                factory.setConnectionClassName( propertyValue );
            }
            else {
                // An unknown name stops the block; lines applied earlier in the same block keep
                // their effect.
                throw new Exception("Unknown property name '" + propertyName + "'");
            }
        };
    }
}
