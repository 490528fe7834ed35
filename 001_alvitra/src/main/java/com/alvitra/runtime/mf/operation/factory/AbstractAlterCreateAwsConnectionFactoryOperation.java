/*
 * Sets up the statement grammar and property handling for AWS connection factories on top of the
 * shared alter/create base. The constructor fixes the scope to AWS, so the base builds a syntax
 * with no URL, class or TYPE clause, and this class adds five aws.* entries to the SET PROPERTIES
 * block. When a statement runs, setFactoryProperties writes those five names into the factory's
 * generic property map in one fixed spelling and hands every other name to the shared client
 * observer, then calls the specific-modifier hook. The operation is shown only when both the base
 * check and the AWS visibility checker allow it.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.ds.info.HelpRegistry;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.parameter.StringParameter;

public abstract class AbstractAlterCreateAwsConnectionFactoryOperation extends AbstractAlterCreateConnectionFactoryOperation {


    /**
     * Connection class name that marks a client factory as AWS; isAwsFactory compares against it
     * with exact, case-sensitive equality.
     */
    public static final String AWS_CONNECTION_CLASS_NAME = "com.alvitra.aws.client.AwsClientConnection";


    public AbstractAlterCreateAwsConnectionFactoryOperation(String name, boolean isAlterOperation) {
        super(name, ListConnectionFactoriesOperation.FactoryScope.AWS, isAlterOperation);
    }

    public static boolean isAwsFactory(ClientFactory clientFactory) {
        return AWS_CONNECTION_CLASS_NAME.equals(clientFactory.getConnectionClassName());
    }



    /**
     * Returns classifier of factory ("JDBC", "AWS", etc.)
     */
    @Override
    protected String getFactoryType() {
        // Used by invoke as the factory type whenever the statement carries no FactoryType value,
        // since the AWS syntax has no TYPE clause.
        return "AWS";
    }


    @Override
    protected void addSpecificFactorySetProperties(BlockModifier block) {

        // Called from the base constructor while the SET PROPERTIES block is built, so these
        // entries follow the common ones and come before the free-form name = value line.
        block.addModifier(createAssignPropertyModifier("aws.access.key.id", new StringParameter("key")));
        block.addModifier(createAssignPropertyModifier("aws.secret.access.key", new StringParameter("secret key")));
        block.addModifier(createAssignPropertyModifier("aws.region", new StringParameter("region")));
        block.addModifier(createAssignPropertyModifier("aws.profile", new StringParameter("profile")));
        block.addModifier(createAssignPropertyModifier("aws.provider", new StringParameter("provider")));
    }


    protected void setFactoryProperties(final DSLStatement statement, final ClientFactory factory) throws Exception {

        // AWS-specific properties first, everything else goes to the generic client observer
        final PropertyObserver onSetProperty = (propertyName, propertyValue) -> {
            // Names match case-insensitively but are stored in one fixed spelling, so 'AWS.Region
            // = eu' lands under the key aws.region.
            if( propertyName.equalsIgnoreCase("aws.access.key.id") )
                factory.setProperty("aws.access.key.id", propertyValue );
            else if( propertyName.equalsIgnoreCase("aws.secret.access.key") )
                factory.setProperty("aws.secret.access.key", propertyValue );
            else if( propertyName.equalsIgnoreCase("aws.region") )
                factory.setProperty("aws.region", propertyValue );
            else if( propertyName.equalsIgnoreCase("aws.profile") )
                factory.setProperty("aws.profile", propertyValue );
            else if( propertyName.equalsIgnoreCase("aws.provider")) {
                factory.setProperty("aws.provider", propertyValue);
            }
            else {
                // Any other name, such as description or checkInterval, is applied by the client
                // observer, which throws for names it does not know, including free-form names
                // written inside SET PROPERTIES.
                AbstractAlterCreateClientConnectionFactoryOperation.getPropertyObserver(factory).onProperty( propertyName, propertyValue );
            }
        };

        final PropertyObserver onSetUserProperty = (propertyName, propertyValue) -> factory.getProperties().put(propertyName, propertyValue);
        final PropertyObserver onRemoveUserProperty = (propertyName, propertyValue) -> factory.getProperties().remove(propertyName);

        // parse default properties and user properties
        parseProperties(statement, onSetProperty, onSetUserProperty, onRemoveUserProperty );

        // Runs only after all three property blocks are applied, so an override sees the factory
        // with those values already set.
        parseAndSetSpecificFactoryModifiers(statement, factory);
    }


    protected void parseAndSetSpecificFactoryModifiers(final DSLStatement statement, final ClientFactory factory) throws Exception {


    }



    @Override
    public boolean isVisible(MFSession session) {
        // Both checks must pass; the AWS checker is called with a null second argument.
        return super.isVisible(session) && HelpRegistry.awsOperationsVisibleChecker.isVisible(session, null);
    }
}
