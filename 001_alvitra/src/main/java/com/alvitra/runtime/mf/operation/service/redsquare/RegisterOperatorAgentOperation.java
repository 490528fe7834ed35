/*
 * Defines REGISTER OPERATOR AGENT (alias REGISTER OPS AGENT) with an optional FROM jar path.
 * invoke refuses to run when any manager service exists or when an agent configuration already
 * exists for this node. It then imports the archive, saves the default agent configuration renamed
 * to the node name, and registers and starts an agent service named after the node.
 */
package com.alvitra.runtime.mf.operation.service.redsquare;

import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.SLFilePathParameter;

/**
 * This operation is used to create RedSquare Agent service. 
 */
public class RegisterOperatorAgentOperation extends AbstractRedSquareOperation
{
	/**
	 * Package-private so the manager operation can refuse to register while an agent exists.
	 */
	static final String AGENT_SERVICE_TYPE = "RedSquareAgent";
	public static final String AGENT_SCO_PATH = "resources/RedSquareAgent.Default.sco";
	public static final String NAME = "register operator agent";

	public RegisterOperatorAgentOperation()
	{
		super.createDSLSyntax( NAME );

		syntax.addTag( OperationTag.service );
		syntax.addTag( OperationTag.red_square );
		
		// The FROM modifier's "Location" parameter is the one convertDslToSl in the base class
		// reads into the Definition.
		syntax.setAction( "REGISTER OPERATOR AGENT" )
		.addModifier( new Modifier( "FROM" )
			.addParameter( new SLFilePathParameter( "Location" ) )
			.setSyntaxHint( SyntaxHint.SPACE )
			.setRequired( false ) );
		
		syntax.setAlias( "REGISTER OPS AGENT" );

		syntax.setDescription( "Creates and registers RedSquare agent service" );

		syntax.setExamples( "register operator agent" + "\n" + "register operator agent from 'C:\\AlviTra\\Temp\\stredsquare.jar'" );
	}

	@Override
	public SLResponse invoke( SLStatement op, MFSession session, long timeout ) throws Exception
	{
		Definition def = (Definition) op;
		// The node name serves as both the service name and the key of the existing-configuration
		// check.
		String nodeName = callable.getName();

		RepositoryAccessor ra = callable.getRepositoryAccessor();

		// Agent and manager are mutually exclusive per node; the manager operation makes the
		// mirror check.
		if ( ra.listServicesByType( RegisterOperatorManagerOperation.MANAGER_SERVICE_TYPE ).size() > 0 )
		{
			throw new Exception( "RedSquare Manager service already registered. Agent and Manager services " +
							     "cannot be registered in one node." );
		}

		if ( ra.existsServiceConfiguration( nodeName, AGENT_SERVICE_TYPE ) )
		{
			throw new Exception( "RedSquare Agent service already exists." );
		}

		// Throws if neither or both archive sources are available, before any configuration is
		// saved.
		importArchive( session, def, AGENT_SCO_PATH );

		ServiceConfigurationObject sco = getServiceSco( AGENT_SCO_PATH );
		// The default configuration's service name is replaced so the saved configuration belongs
		// to this node.
		sco.setServiceName( nodeName );
		ra.saveServiceConfiguration( sco );

		registerService( AGENT_SERVICE_TYPE, nodeName );

		return new SLResponse( "RedSquare Agent service created." );
	}
}
