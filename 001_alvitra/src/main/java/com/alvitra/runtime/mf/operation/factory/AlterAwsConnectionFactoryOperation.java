/*
 * Runs "alter aws connection factory". It loads the stored client factory by name and type,
 * applies the statement's properties through the inherited setFactoryProperties, saves the factory
 * back and returns an empty response.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.slex.lang.DSLStatement;

public class AlterAwsConnectionFactoryOperation extends AbstractAlterCreateAwsConnectionFactoryOperation
{
    public static final String NAME = "alter aws connection factory";

    public AlterAwsConnectionFactoryOperation()
    {
        // true selects the alter form of the syntax.
        super(NAME, true);
        this.syntax.setDescription("Alters aws connection factory.");
        String examples =
                "alter aws connection factory Stocks \n" +
                        " set properties(aws.profile = 'default')";
        this.syntax.setExamples(examples);
    }
    @Override
    protected SLResponse onInvoke(DSLStatement statement, String factoryType, String factoryName) throws Exception
    {
        RepositoryAccessor repositoryAccessor = this.callable.getRepositoryAccessor();

        //Load existing factory
        ClientFactory factory = repositoryAccessor.loadClientFactory(factoryName, factoryType);

        //Fill factory properties
        setFactoryProperties(statement, factory);
        // Saving runs only after every property has been applied; an exception from
        // setFactoryProperties skips the save.
        repositoryAccessor.saveClientFactory(factory);
        return new SLResponse();
    }
}
