/*
 * Defines REGISTER OPERATOR MANAGER with an optional FROM jar path. invoke refuses when any agent
 * service exists or when the manager configuration already exists, then imports the archive if
 * needed. It saves the bundled manager configuration as read and registers and starts the manager
 * service under a fixed name. Unlike the agent, the service name does not depend on the node, so
 * at most one such configuration is accepted.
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
 * This operation is used to create RedSquare Manager service. 
 */
public class RegisterOperatorManagerOperation extends AbstractRedSquareOperation
{
	/**
	 * Package-private so the agent operation can refuse to register while a manager exists.
	 */
	static final String MANAGER_SERVICE_TYPE = "RedSquareManager";
	private static final String MANAGER_SERVICE_NAME = "RedSquareProcessTypesManager";
	private static final String MANAGER_SCO_PATH = "resources/RedSquareManager.RedSquareProcessTypesManager.sco";
	public static final String NAME = "register operator manager";

	public RegisterOperatorManagerOperation()
	{
		super.createDSLSyntax( NAME );

		syntax.addTag( OperationTag.service );
		syntax.addTag( OperationTag.red_square );

		// The FROM modifier's "Location" parameter is the one convertDslToSl in the base class
		// reads into the Definition.
		syntax.setAction( "REGISTER OPERATOR MANAGER" )
		.addModifier( new Modifier( "FROM" )
			.addParameter( new SLFilePathParameter( "Location" ) )
			.setSyntaxHint( SyntaxHint.SPACE )
			.setRequired( false ) );
		
		syntax.setAlias( "register ops manager" );

		syntax.setDescription( "Creates and register a RedSquare manager service" );

		syntax.setExamples( "register operator manager" + "\n" + "register operator manager from 'C:\\AlviTra\\Temp\\stredsquare.jar'" );
	}

	@Override
	public SLResponse invoke( SLStatement op, MFSession session, long timeout ) throws Exception
	{
		Definition def = (Definition) op;
		RepositoryAccessor ra = callable.getRepositoryAccessor();

		// Mirror of the agent operation's check: agent and manager services cannot coexist on one
		// node.
		if ( ra.listServicesByType( RegisterOperatorAgentOperation.AGENT_SERVICE_TYPE ).size() > 0 )
		{
			throw new Exception( "RedSquare Agent service already registered. Agent and Manager services " +
						         "cannot be registered in one node." );
		}

		// Looked up by the fixed service name, the same name used for registration below.
		if ( ra.existsServiceConfiguration( MANAGER_SERVICE_NAME, MANAGER_SERVICE_TYPE ) )
		{
			throw new Exception( "RedSquare Manager service already exists." );
		}

		// Throws if neither or both archive sources are available, before anything is saved.
		importArchive( session, def, MANAGER_SCO_PATH );

		ServiceConfigurationObject sco = getServiceSco( MANAGER_SCO_PATH );
		// Saved unchanged, unlike the agent configuration, which is renamed to the node first.
		ra.saveServiceConfiguration( sco );

		registerService( MANAGER_SERVICE_TYPE, MANAGER_SERVICE_NAME );

		return new SLResponse( "RedSquare Manager service created." );
	}
}
