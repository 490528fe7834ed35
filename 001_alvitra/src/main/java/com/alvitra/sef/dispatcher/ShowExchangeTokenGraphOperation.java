/*
 * Implements a console command that shows the ring of synchronization-token hops that the exchange
 * reports. convertDslToSl turns the parsed command into a Definition that records whether SHORT
 * was given. invoke reads that flag to pick the column layout from createResultDescriptor and the
 * way rows are filled. The long form adds one row per pair, with a 1-based order, a source and a
 * destination. The short form joins every source name into one closed chain string. An empty ring
 * yields an empty row set that still has the chosen columns.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.utils.Pair;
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
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;

import java.util.List;

public class ShowExchangeTokenGraphOperation extends AbstractExchangeOperation
{
   public static final String NAME = "show exchange token graph";
   
   
	public ShowExchangeTokenGraphOperation()
	{
		super( false, false );
      createDSLSyntax( NAME );
      syntax.setAction( "SHOW EXCHANGE TOKEN GRAPH" );
      syntax.addModifier( ( AbstractModifier )new Modifier( "SHORT", false ).setSyntaxHintSpace() );
      syntax.setDescription( "Shows a graph (closed) of the synchronization token movement in the sysplex." );
      syntax.setSyntaxDescription( "Optional parameters:\n\n   short - Shows result in the short format." );
      syntax.addTag( OperationTag.sysplex );
	}



   public SLStatement convertDslToSl( DSLStatement statement ) throws ParsingException
   {
      // existsModifier reports whether the optional SHORT word was typed, so a plain command
      // produces the long, three-column form.
      return new Definition( statement.existsModifier( "SHORT" ) );
   }



   public SLResponse invoke( SLStatement statement, MFSession session, long timeout ) throws Exception
   {
      Definition definition = ( Definition )statement;

      // The descriptor is fixed before any row is added, so it must match the row shape used
      // below: one value per row for short, three for long.
      RowSet result = new RowSet( createResultDescriptor( definition.isShort ) );
      
      // Assumes callable is a RuntimeContext; any other type fails here with a ClassCastException
      // before any output is produced.
      List<Pair<String,String>> tokenRing = ( ( RuntimeContext )callable ).exchange.getTokenRing();
      // The guard also protects the short form, whose tokenRing.get( 0 ) would throw
      // IndexOutOfBoundsException on an empty list.
      if ( !tokenRing.isEmpty() )
      {
         if ( definition.isShort )
         {
            StringBuilder str = new StringBuilder();
            for( Pair<String,String> pair : tokenRing )
               str.append( pair.first ).append( " -> " );
            
            // Repeating the first source closes the loop, so the pairs (A,B), (B,C), (C,A) become
            // "A -> B -> C -> A".
            str.append( tokenRing.get( 0 ).first );
            
            result.addToRowSet(
                  new Object[] 
                  { 
                     str.toString()
                  } );
         }
         else
         {
            // Pre-increment inside the row makes the first row's order 1, not 0.
            int order = 0;
            for( Pair<String,String> pair : tokenRing )
               result.addToRowSet(
                  new Object[] 
                  { 
                     ++order, pair.first, pair.second
                  } );
         }
      }
      
      return new SLResponse( result );
   }



   /**
    * Column names and count must stay in step with the arrays built in invoke for the same isShort
    * value.
    */
   private static RowMetaData createResultDescriptor( boolean isShort)
   {
      RowMetaData result = new RowMetaData();
      
      if ( isShort )
         addColumn( result, "Nodes" );
      else
      {
         addColumn( result, "Order" );
         addColumn( result, "Source Node" );
         addColumn( result, "Destination Node" );
      }
      
      return result;
   }



   /**
    * Carries only the SHORT flag; invoke reads the private field directly because the class is
    * nested in the operation.
    */
   public static class Definition extends AbstractSLStatement
   {
      private boolean isShort;

      
      
      public Definition( boolean isShort )
      {
         super( NAME );
         this.isShort = isShort;
      }

      
      
      public boolean isShort()
      {
         return isShort;
      }
   }
}
