/*
 * Runs "create aws connection factory". It rejects a name whose client factory of that type
 * already exists, builds a new ClientFactory with a fixed AWS connection class, applies the
 * statement's properties and saves it. The description explains the accepted ways to give
 * credentials; those credential properties pass through the inherited setFactoryProperties and are
 * not checked here.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.runtime.mf.admin.cfo.ClientConfigurationFactory;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.slex.lang.DSLStatement;

public class CreateAwsConnectionFactoryOperation extends AbstractAlterCreateAwsConnectionFactoryOperation
{
    public static final String NAME = "create aws connection factory";

    public CreateAwsConnectionFactoryOperation()
    {
        // false selects the create form of the syntax.
        super(NAME, false);
        this.syntax.setDescription("Creates AWS connection factory.\n\n" +
                "AWS credentials can be specified in two ways:\n" +
                "   - by specifying aws.profile property to the name of AWS profile configured in <usedir>/.aws/credentials file\n" +
                "or\n" +
                "   - by specifying aws.access.key.id, aws.secret.access.key and aws.region properites\n" +
                "or\n" +
                "   - by specifying aws.provider with 'default' value, means to use AWS credentials provider chain that looks for credentials in this order:\n" +
                "         1. Java System Properties - aws.accessKeyId and aws.secretAccessKey\n" +
                "         2. Environment Variables - AWS_ACCESS_KEY_ID and AWS_SECRET_ACCESS_KEY\n" +
                "         3. Credential profiles file at the default location (~/.aws/credentials) shared by all AWS SDKs and the AWS CLI\n" +
                "         4. Credentials delivered through the Amazon EC2 container service if AWS_CONTAINER_CREDENTIALS_RELATIVE_URI\"" +
                "             environment variable is set and security manager has permission to access the variable,\n" +
                "         5. Instance profile credentials delivered through the Amazon EC2 metadata service\n");

        String examples =
                "create aws connection factory MyAwsWithProfile \n" +
                        "   set properties(aws.profile = 'default')\n" +
                        "\n" +
                        "create aws connection factory MyAwsWithCreds \n" +
                        "   set properties(aws.access.key.id = 'xxxx', aws.secret.access.key = 'yyyy', aws.region = 'us-east-1')\n" +
                        "\n"+
                        "create aws connection factory MyAwsWithProvider \n" +
                        "   set properties(aws.provider = 'default')\n";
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
        String url = statement.getParameter("UrlValue").getValue();
        // A missing url leaves the value null, and it is replaced with "amazon.com", so
        // createFactory never receives a null url from this method.
        if(url == null)
            url = "amazon.com";
        // The connection class is fixed here, whereas the client create takes it from the
        // statement; the two boolean arguments match those passed there.
        ClientFactory factory = ClientConfigurationFactory.createFactory(this.callable, factoryType, factoryName, "com.alvitra.aws.client.AwsClientConnection", url, true, false);

        //Fill factory properties
        setFactoryProperties(statement, factory);
        // The new factory is stored only after its properties are applied, so a property error
        // means this call saves nothing.
        repositoryAccessor.saveClientFactory(factory);
        return new SLResponse();
    }
}
