/*
 * Runs "alter client connection factory". It stops with an exception unless a client factory with
 * that name and type already exists. It then loads that factory, applies the parsed properties
 * through the inherited setFactoryProperties and saves it, returning an empty response.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.slex.lang.DSLStatement;

public class AlterClientConnectionFactoryOperation extends AbstractAlterCreateClientConnectionFactoryOperation
{
    public static final String NAME = "alter client connection factory";

    public AlterClientConnectionFactoryOperation()
    {
        // true selects the alter form of the syntax.
        super(NAME, true);
        this.syntax.setDescription("Alters specified client connection factory.");
        String examples =
                "alter client connection factory MyType.MyName set properties(checkInterval=5000)\n" +
                "alter client connection factory SFConnectionFactory.MySalesforce add properties (recourseDirectory='/services/data/v52.0')";
        this.syntax.setExamples(examples);
    }
    @Override
    protected SLResponse onInvoke(DSLStatement statement, String factoryType, String factoryName) throws Exception
    {
        RepositoryAccessor repositoryAccessor = this.callable.getRepositoryAccessor();
        
        /*If factory doesn't exist, exception thrown*/
      	if(!repositoryAccessor.existsClientFactory(factoryName, factoryType))
    	    throw new Exception("Specified client factory doesn't exist."); 

        //Load existing factory
        ClientFactory factory = repositoryAccessor.loadClientFactory(factoryName, factoryType);
        
        //Fill factory properties
        setFactoryProperties(statement, factory);
        // The save follows the property step, so if any property fails to apply, this call stores
        // nothing.
        repositoryAccessor.saveClientFactory(factory);
        return new SLResponse();
    }
}
