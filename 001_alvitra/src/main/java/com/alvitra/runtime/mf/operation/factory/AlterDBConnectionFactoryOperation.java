/*
 * Runs "alter db connection factory". It requires an existing JDBC factory with the given name and
 * type, loads it, applies the parsed properties and saves it, returning an empty response.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.slex.lang.DSLStatement;

public class AlterDBConnectionFactoryOperation extends AbstractAlterCreateDBConnectionFactoryOperation
{
    public static final String NAME = "alter db connection factory";

    public AlterDBConnectionFactoryOperation()
    {
        // true selects the alter form of the syntax.
        super(NAME, true);
        this.syntax.setDescription("Alters specified db connection factory properties.");
        String examples =
                "alter db connection factory MyType.MyName set properties(checkInterval=5000) ";
        this.syntax.setExamples(examples);
    }
    @Override
    protected SLResponse onInvoke(DSLStatement statement, String factoryType, String factoryName) throws Exception
    {
        RepositoryAccessor repositoryAccessor = this.callable.getRepositoryAccessor();

        /*If factory doesn't exist, exception thrown*/
      	if(!repositoryAccessor.existsJDBCFactory(factoryName, factoryType))
    	    throw new Exception("Specified jdbc factory doesn't exist."); 

        //Load existing factory
        JDBCFactory factory = repositoryAccessor.loadJDBCFactory(factoryName, factoryType);
        
        //Fill factory properties
        setFactoryProperties(statement, factory);
        // The save happens only if setFactoryProperties completes without throwing, so a bad
        // property leaves the stored factory as it was.
        repositoryAccessor.saveJDBCFactory(factory);
        return new SLResponse();
    }
}
