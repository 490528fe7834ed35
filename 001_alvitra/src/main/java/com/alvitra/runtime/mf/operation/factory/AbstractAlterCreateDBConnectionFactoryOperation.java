/*
 * Base for DB (JDBC) connection factory operations. Its DB scope makes the shared constructor add
 * the DRIVER CLASS and TYPE clauses on CREATE, and it adds eight JDBC settings to SET PROPERTIES.
 * setFactoryProperties applies the parsed blocks to a JDBCFactory: known names go to typed
 * setters, other SET names are accepted only for keys the factory's property map already holds,
 * and ADD and REMOVE PROPERTIES edit that map directly. Unlike the client and AWS variants, it
 * calls no specific-modifier hook after parsing.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.runtime.mf.admin.dfo.JDBCFactoryObject;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.parameter.BooleanParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.LongParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

abstract class AbstractAlterCreateDBConnectionFactoryOperation extends AbstractAlterCreateConnectionFactoryOperation {


    AbstractAlterCreateDBConnectionFactoryOperation(String name, boolean isAlterOperation) {
        super(name, ListConnectionFactoriesOperation.FactoryScope.DB, isAlterOperation);
    }


    @Override
    protected String getFactoryType(){
        // Null leaves invoke with only the FactoryType parsed from the statement.
        return null;
    }


    @Override
    protected void addSpecificFactorySetProperties(BlockModifier block) {
        // These entries go after the common ones in SET PROPERTIES; each name has a matching
        // branch in the observer built by setFactoryProperties.
        block.addModifier( createAssignPropertyModifier("reconnectInterval", new LongParameter("milliseconds")) );
        block.addModifier( createAssignPropertyModifier("catalog", new StringParameter("catalog")) );
        block.addModifier( createAssignPropertyModifier("autocommit", new BooleanParameter("")) );
        block.addModifier( createAssignPropertyModifier("holdability", new IntegerParameter("holdability")) );
        block.addModifier( createAssignPropertyModifier("pollingQuery", new StringParameter("query")) );
        block.addModifier( createAssignPropertyModifier("queryTimeout", new IntegerParameter("seconds")) );
        block.addModifier( createAssignPropertyModifier("isReadOnly", new BooleanParameter("")) );
        block.addModifier( createAssignPropertyModifier("isolationLevel", new IntegerParameter("level")) );
    }


    /**
     * Changes are made directly on the given factory as each line is parsed, so a failing line
     * leaves earlier changes in place.
     */
    protected void setFactoryProperties(final DSLStatement statement, final JDBCFactory factory) throws Exception {


        final PropertyObserver onSetProperty = new PropertyObserver() {

            @Override
            public void onProperty(String propertyName, String propertyValue) throws Exception {

                // Names compare case-insensitively and each maps to a JDBC setter, so 'CATALOG =
                // x' sets the catalog.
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
                    // checkInterval maps to the connection check interval and is parsed as a long.
                    factory.setConnectionCheckInterval(Long.parseLong(propertyValue));
                }
                else if (propertyName.equalsIgnoreCase("connectionTimeout")) {
                    factory.setConnectionTimeout(Integer.parseInt( propertyValue));
                }
                else if( propertyName.equalsIgnoreCase("reconnectionRetries")) {
                    factory.setReconnectRetries(Integer.parseInt( propertyValue ));
                }
                else if( propertyName.equalsIgnoreCase("isReliable")) {
                    // Boolean.parseBoolean gives false for anything but 'true' in any letter case
                    // and never throws.
                    factory.setReliableConnection(Boolean.parseBoolean( propertyValue ));
                }
                else if( propertyName.equalsIgnoreCase("jdbcDriverClass")) {
                    ((JDBCFactoryObject)factory).setJDBCDriverClassName( propertyValue );
                }
                else if( propertyName.equalsIgnoreCase("reconnectInterval")) {
                    factory.setReconnectInterval( Long.parseLong(propertyValue) );
                }
                else if( propertyName.equalsIgnoreCase("catalog")) {
                    factory.setCatalog( propertyValue );
                }
                else if( propertyName.equalsIgnoreCase("autocommit")) {
                    factory.setAutoCommit( Boolean.parseBoolean( propertyValue ) );
                }
                else if( propertyName.equalsIgnoreCase("holdability")) {
                    factory.setHoldability( Integer.parseInt( propertyValue ) );
                }
                else if( propertyName.equalsIgnoreCase("pollingQuery")) {
                    factory.setPollingQuery( propertyValue );
                }
                else if( propertyName.equalsIgnoreCase("queryTimeout")) {
                    // Integer values such as queryTimeout or isolationLevel throw
                    // NumberFormatException on non-numbers, which the block parser rewraps with
                    // the line text.
                    factory.setQueryTimeout( Integer.parseInt( propertyValue ) );
                }
                else if( propertyName.equalsIgnoreCase("isReadOnly")) {
                    factory.setReadOnly( Boolean.parseBoolean( propertyValue ) );
                }
                else if( propertyName.equalsIgnoreCase("isolationLevel")) {
                    factory.setTransactionIsolation( Integer.parseInt( propertyValue ) );
                }
                else {

                    // any other property is accepted only if the factory already has it
                    if( factory.getProperties().containsKey( propertyName ) ) {
                        // A free-form SET entry only updates a key that already exists, e.g. 'SET
                        // PROPERTIES poolSize = 5' works only if poolSize was added earlier;
                        // because SET runs before ADD, an ADD in the same statement does not
                        // count.
                        factory.setProperty( propertyName, propertyValue );
                    }
                    else {
                        throw new Exception("Unknown property '" + propertyName + "'");
                    }
                }
            }
        };

        final PropertyObserver onSetUserProperty = new PropertyObserver() {

            @Override
            public void onProperty(String propertyName, String propertyValue) throws Exception {

                // ADD PROPERTIES puts any key, creating or overwriting it, with no check against
                // the typed names.
                factory.getProperties().put(propertyName, propertyValue);
            }
        };

        final PropertyObserver onRemoveUserProperty = new PropertyObserver() {

            @Override
            public void onProperty(String propertyName, String propertyValue) throws Exception {

                // REMOVE PROPERTIES drops the key whatever the line's value is; removing a key
                // that is absent leaves the map unchanged.
                factory.getProperties().remove( propertyName );
            }
        };

        // parse default properties and user properties
        parseProperties(statement, onSetProperty, onSetUserProperty, onRemoveUserProperty );

    }





}
