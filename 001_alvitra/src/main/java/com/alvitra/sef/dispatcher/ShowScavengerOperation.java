/*
 * Implements a console command that reports the Scavenger thread's settings and state as
 * Property/Value rows. invoke always adds the reconnect interval and the reconnect attempts from
 * the exchange, then a Running flag. Remaining attempts are added only while the thread runs, so
 * the result has three or four rows. The command takes no modifiers, so its Definition carries
 * only the name.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class ShowScavengerOperation extends AbstractSysplexOperation
{
   public static final String NAME = "show scavenger";
   
   
	public ShowScavengerOperation()
	{
      // No explicit super call, so the no-argument constructor of AbstractSysplexOperation is
      // used.
      createDSLSyntax( NAME );
      syntax.setAction( "SHOW SCAVENGER" );
      syntax.setDescription( "Shows information about the Scavenger thread." );
	}



   public SLStatement convertDslToSl( DSLStatement statement ) throws ParsingException
   {
      return new Definition();
   }



   public SLResponse invoke( SLStatement definition, MFSession session, long timeout ) throws Exception
   {
      RowSet result = new RowSet( createResultDescriptor() );
      
      result.addToRowSet(
         new Object[] { "Reconnect Interval", ( ( RuntimeContext )callable ).exchange.getScavengerReconnectInterval() } );
      result.addToRowSet( 
         new Object[] { "Reconnect Attempts", ( ( RuntimeContext )callable ).exchange.getScavengerReconnectAttempts() } );

      // Remaining attempts are queried only in the running branch; when stopped, the row is left
      // out rather than shown with a value.
      if ( ( ( RuntimeContext )callable ).exchange.scavenger.isRunning() )
      {
         result.addToRowSet( new Object[] { "Running", true } );
         result.addToRowSet( 
            new Object[] { "Remaining Attempts", ( ( RuntimeContext )callable ).exchange.scavenger.getRemainingAttempts() } );
      }
      else
         result.addToRowSet( new Object[] { "Running", false } );

      return new SLResponse( result );
   }



   /**
    * Package-private, so other operations in this package can reuse the same two-column
    * Property/Value layout.
    */
   static RowMetaData createResultDescriptor()
   {
      RowMetaData result = new RowMetaData();
      
      addColumn( result, "Property" );
      addColumn( result, "Value" );

      return result;
   }



   public static class Definition extends AbstractSLStatement
   {
      public Definition()
      {
         super( NAME );
      }
   }
}
