/*
 * Runs "alter transport connection factory". It requires an existing transport factory with the
 * given name and type, loads it, applies the parsed properties and saves it. An unknown property
 * name throws inside the inherited observer, so nothing is saved for that statement.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.service.osf.transports.TransportFactory;
import com.alvitra.slex.lang.DSLStatement;

public class AlterTransportConnectionFactoryOperation extends AbstractAlterCreateTransportConnectionFactoryOperation
{
    public static final String NAME = "alter transport connection factory";

    public AlterTransportConnectionFactoryOperation()
    {
        // true selects the alter form of the syntax.
        super(NAME, true);
        this.syntax.setDescription("Alters specified transport connection factory.");
        String examples =
                "alter transport connection factory MyType.MyName properties(checkInterval=5000) ";
        this.syntax.setExamples(examples);
    }
    @Override
    protected SLResponse onInvoke(DSLStatement statement, String factoryType, String factoryName) throws Exception
    {
        RepositoryAccessor repositoryAccessor = this.callable.getRepositoryAccessor();

        /*If factory doesn't exist, exception thrown*/
      	if(!repositoryAccessor.existsTransportFactory(factoryName, factoryType))
    	    throw new Exception("Specified transport factory doesn't exist."); 

        //Load existing factory
        TransportFactory factory = repositoryAccessor.loadTransportFactory(factoryName, factoryType);
        
        //Fill factory properties
        setFactoryProperties(statement, factory);
        // The save is reached only after every property has been accepted by the transport
        // observer.
        repositoryAccessor.saveTransportFactory(factory);
        return new SLResponse();
    }
}
