/*
 * Runs "alter http connection factory". It loads the stored client factory by name and type,
 * applies HTTP properties, realms and headers through the inherited setFactoryProperties, and
 * saves the result, returning an empty response.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.slex.lang.DSLStatement;

public class AlterHttpConnectionFactoryOperation extends AbstractAlterCreateHttpConnectionFactoryOperation
{
    public static final String NAME = "alter http connection factory";

    public AlterHttpConnectionFactoryOperation()
    {
        // true selects the alter form, which adds the REMOVE, ADD and SET modifiers for realms and
        // headers.
        super(NAME, true);
        this.syntax.setDescription("Alters http connection factory.");
        String examples =
                "alter http connection factory Stocks \n" +
                        " url 'http://stocks.com'\n" +
                        " set properties(description = 'Alvitra Dataspace Driver')";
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
        // The save is reached only after properties, realms and headers have all been applied.
        repositoryAccessor.saveClientFactory(factory);
        return new SLResponse();
    }
}
