/*
 * Implements a console command that stops the exchange's Scavenger thread, the counterpart of the
 * start command. invoke throws a FabricException when the thread is not running; otherwise it
 * calls stop. It then returns an empty response.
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

public class StopScavengerOperation extends AbstractSysplexOperation
{
   public static final String NAME = "stop scavenger";
   
   
	public StopScavengerOperation()
	{
      super( true );
      createDSLSyntax( NAME );
      syntax.setAction( "STOP SCAVENGER" );
      syntax.setDescription( "Stops the Scavenger thread." );
	}



   public SLStatement convertDslToSl( DSLStatement statement ) throws ParsingException
   {
      return new Definition();
   }



   public SLResponse invoke( SLStatement definition, MFSession session, long timeout ) throws Exception
   {
      // Stopping a thread that is not running is reported as an error rather than treated as a
      // no-op.
      if ( !( ( RuntimeContext )callable ).exchange.scavenger.isRunning() )
         throw new FabricException( "Scavenger thread is not running." );
      else
         ( ( RuntimeContext )callable ).exchange.scavenger.stop();

      // Reached only after stop returns normally; an exception thrown by stop propagates out of
      // invoke instead.
      return new SLResponse();
   }



   public static class Definition extends AbstractSLStatement
   {
      public Definition()
      {
         super( NAME );
      }
   }
}
