/*
 * Implements the REGISTER SERVICE operation: the constructor declares its DSL grammar,
 * convertDslToSl turns a parsed statement into a Definition through the manifest parser, and
 * invoke applies it to the ServiceManager. invoke splits the dotted service name into a
 * ServiceDescriptor, copies autostart, log settings and dependencies onto it, registers it (with a
 * sequence when one was given), and only then switches its run-as identity if a principal was
 * supplied.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.sef.service.ServiceDescriptor;
import com.alvitra.sef.service.ServiceManager;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.util.StringTokenizer;

public class RegisterServiceOperation
  extends AbstractServiceOperation
{
  public static final String NAME = "register service";

  public RegisterServiceOperation()
  {
    super();
    createDSLSyntax( NAME );
    // The action parameter is built for services in the NOT_REGISTERED state, while DEPENDS ON is
    // built for REGISTERED ones.
    syntax.setAction( "REGISTER SERVICE" ).addActionParameter( new ServiceTypeNameParameter( ServiceState.NOT_REGISTERED ) );
    syntax.addModifier( new ServiceAutostartParameter() );
    syntax.addModifier( new ServiceSequenceParameter() );
    syntax.addModifier( new ServicePrincipalParameter() );
    syntax.addModifier( new ServicePasswordParameter() );
    syntax.addModifier( new ServiceLogLevelParameter() );
    syntax.addModifier( new ServiceLogBroadcastParameter() );
    syntax.addModifier( new ServiceDependsOnParameter( ServiceState.REGISTERED ) );

    syntax.setDescription( "Registers the specified service in the Service Manager." );
    syntax.setExamples( "register service ExampleType.ExampleName\nregister service ExampleType.ExampleName autostart true\n" +
      "register service ExampleType.ExampleName autostart true log_level info depends on(Type1.Name1,Type2.Name2)" );
  }


  @Override
  public SLStatement convertDslToSl( DSLStatement statement )
    throws ParsingException
  {
    return parseManifestSyntax( statement, null );
  }

  @Override
  public SLResponse invoke( SLStatement operation, MFSession session, long timeout )
    throws Exception
  {
    // Expects the Definition produced via createManifestDefinition; any other statement type fails
    // this cast.
    Definition definition = (Definition) operation;

    ServiceManager serviceManager = callable.getServiceManager();

    // The name is split on dots and only the first two tokens are used: "Type1.Name1" yields Type1
    // and Name1, "A.B.C" drops C, and a name without a dot throws from nextToken.
    StringTokenizer tokenizer = new StringTokenizer( definition.getServiceName(), "." );
    ServiceDescriptor service = new ServiceDescriptor( tokenizer.nextToken(), tokenizer.nextToken() );
    // Services whose second token is "prototype" are refused before anything is registered.
    if ( service.getName().equals( "prototype" ) )
    {
      throw new Exception( "Register of service prototype is not allowed. Create service instance based on prototype and then register created instance." );
    }
    service.setAutostart( definition.isAutostart() );

    if ( definition.getLogLevel() != null )
    {
      service.setLogLevel( definition.getLogLevel() );
    }

    service.setLogBroadcast( definition.isLogBroadcast() );

    for ( String dependency : definition.getDependencies() )
    {
      service.addDependency( dependency );
    }

    // A sequence of -1 means none was given, so the manager's default registration is used.
    if ( definition.getSequence() != -1 )
    {
      serviceManager.registerService( definition.getSequence(), service );
    }
    else
    {
      serviceManager.registerService( service );
    }

    // If principal is specified, change identity of the service.
    if ( definition.getPrincipal() != null )
    {
      // Runs only after registerService returns; a failed registration skips the identity change.
      serviceManager.runServiceAs( definition.getServiceName(), definition.getPrincipal(), definition.getPassword() );
    }

    return new SLResponse();
  }

  /**
   * Supplies the Definition subtype that invoke casts the statement to.
   */
  protected ManifestDefinition createManifestDefinition( String service )
  {
    return new Definition( service );
  }


  public static class Definition
    extends ManifestDefinition
  {
    public Definition( String serviceName )
    {
      super( NAME, serviceName );
    }
  }
}
