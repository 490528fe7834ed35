/*
 * Implements a console command that starts the exchange's Scavenger thread. invoke checks
 * isRunning first and throws a FabricException if the thread is already running. Otherwise it
 * calls start, turns a non-null returned string into the response message and gives an empty
 * response for null.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class StartScavengerOperation extends AbstractSysplexOperation
{
   public static final String NAME = "start scavenger";
   
   
	public StartScavengerOperation()
	{
      super( true );
      createDSLSyntax( NAME );
      syntax.setAction( "START SCAVENGER" );
      syntax.setDescription( "Starts the Scavenger thread." );
	}



   public SLStatement convertDslToSl( DSLStatement statement ) throws ParsingException
   {
      return new Definition();
   }



   public SLResponse invoke( SLStatement definition, MFSession session, long timeout ) throws Exception
   {
      // Starting an already running thread is reported as an error rather than ignored.
      if ( ( ( RuntimeContext )callable ).exchange.scavenger.isRunning() )
         throw new FabricException( "Scavenger thread is already running." );
      else
      {
         String result = ( ( RuntimeContext )callable ).exchange.scavenger.start();
         // A null string from start means there is nothing to report, so an empty response is
         // returned.
         return result != null ? new SLResponse( result, false ) : new SLResponse();
      }
   }
   
   
   
   /**
    * The command has no parameters, so the Definition holds only the operation name.
    */
   public static class Definition extends AbstractSLStatement
   {
      public Definition()
      {
         super( NAME );
      }
   }
}
