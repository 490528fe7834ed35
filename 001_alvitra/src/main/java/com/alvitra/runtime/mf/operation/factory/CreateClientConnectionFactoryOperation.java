/*
 * Runs "create client connection factory". It rejects a name whose client factory of that type
 * already exists, then builds a new factory from the statement's connection class and url. It
 * fills in the parsed properties and saves the factory, returning an empty response.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.runtime.mf.admin.cfo.ClientConfigurationFactory;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.slex.lang.DSLStatement;

public class CreateClientConnectionFactoryOperation extends AbstractAlterCreateClientConnectionFactoryOperation
{
    public static final String NAME = "create client connection factory";

    public CreateClientConnectionFactoryOperation()
    {
        // false selects the create form of the syntax.
        super(NAME, false);
        this.syntax.setDescription("Creates specified client connection factory.");
        String examples =
                "create client connection factory MyName \n" +
                        " url 'localhost'\n" +
                        " connection class 'my.client.connection.class'\n" +
                        " type MyType\n" +
                        " set properties(description = 'my connection')";
        this.syntax.setExamples(examples);
    }
    @Override
    protected SLResponse onInvoke(DSLStatement statement, String factoryType, String factoryName) throws Exception
    {
        RepositoryAccessor repositoryAccessor = this.callable.getRepositoryAccessor();
            
        /*If factory exists, exception thrown*/
      	if(repositoryAccessor.existsClientFactory(factoryName, factoryType))
    	    throw new Exception("Specified client factory '"+factoryType+"."+factoryName+"' already exist."); 

		/*Create new factory*/
        String className = statement.getParameter("ClassName").getValue();
		// The url is taken as given; unlike the AWS create, no default is substituted.
		String url = statement.getParameter("UrlValue").getValue();
		// The two boolean arguments are the same ones the AWS create passes.
		ClientFactory factory = ClientConfigurationFactory.createFactory(this.callable, factoryType, factoryName, className, url, true, false);

        //Fill factory properties
        setFactoryProperties(statement, factory);
        // Saving comes last, so an exception while applying properties leaves nothing new in the
        // repository from this call.
        repositoryAccessor.saveClientFactory(factory);
        return new SLResponse();
    }
}
