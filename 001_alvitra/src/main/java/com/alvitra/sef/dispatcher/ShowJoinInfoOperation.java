/*
 * Implements a console command that describes a node that is currently joining this one, as
 * Property/Value rows. The data comes from the positional list that the exchange returns from
 * getJoinInfo. invoke maps fixed positions 0 to 3 onto labelled rows and adds a fifth row only
 * when that entry is present. A null list produces a plain text message instead of a row set.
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
import com.alvitra.slex.lang.OperationTag;

import java.util.List;

public class ShowJoinInfoOperation extends AbstractSysplexOperation
{
   public static final String NAME = "show join info";

   
	public ShowJoinInfoOperation() 
	{
		super( false, true );
      createDSLSyntax( NAME );
      syntax.setAction( "SHOW JOIN INFO" );
      syntax.setDescription( "Shows information about a node currently joining this node." );
      syntax.addTag( OperationTag.exchange );
	}
	
	

   public SLStatement convertDslToSl( DSLStatement statement ) throws ParsingException
   {
      return new Definition();
   }



   public SLResponse invoke( SLStatement definition, MFSession session, long timeout ) throws Exception
   {
      // The list is read by position, so it needs at least four entries: node, thread id, uptime,
      // monitor; fewer would throw IndexOutOfBoundsException.
      List<Object> joinInfo = ( ( RuntimeContext )callable ).exchange.getJoinInfo();
      // Null means no join is in progress and selects the message response in the else branch.
      if ( joinInfo != null )
      {
         RowSet result = new RowSet( createResultDescriptor() );
         
         result.addToRowSet( new Object[] { "Node", joinInfo.get( 0 ) } );
         result.addToRowSet( new Object[] { "Thread Id", joinInfo.get( 1 ) } );
         result.addToRowSet( new Object[] { "Uptime", joinInfo.get( 2 ) } );
         result.addToRowSet( new Object[] { "Monitor", joinInfo.get( 3 ) } );
         // The size must be exactly 5, so a list of six entries would also omit the Monitor Thread
         // Id row.
         if ( joinInfo.size() == 5 )
            result.addToRowSet( new Object[] { "Monitor Thread Id", joinInfo.get( 4 ) } );
         
         return new SLResponse( result );
      }
      else
         return new SLResponse( "No nodes are joining this node currently." );
   }



   /**
    * Two columns, label then value, which match every array added in invoke.
    */
   private static RowMetaData createResultDescriptor()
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
