/*
 * Implements a console command that reports what the serializer keeps for each class. It lists old
 * class loaders and serial supports from getFactory() and serial schemas from getManager(). invoke
 * passes the Definition's target node to the inherited invoke overload, and invokeLocal builds the
 * report for a node. With FOR CLASS, each row is a version known to any of the three sources, with
 * one flag per source. Without it, each row is a class name with its semantic type and three
 * counts. mergeValues builds the sorted union, and exists and getCount remove entries from the
 * fetched collections as they test them.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ShowSerialStatsOperation extends AbstractSerialOperation
{
   public static final String NAME = "show serial stats";


   public ShowSerialStatsOperation()
   {
      super( true );
      createDSLSyntax( NAME );
      syntax.setAction( "SHOW SERIAL STATS" );
      syntax.addModifier( ( AbstractModifier )new Modifier( "FOR CLASS", false ).addParameter( 
            new IdentifierParameter( "ClassName" ) ).setSyntaxHintSpace() );
      syntax.addModifier( new AtNodeOrAtDomainModifier( false ) );
      syntax.setDescription(
            "Shows information about old class loaders and Serial Schemas that are used by the Java Serializer." );
      syntax.setSyntaxDescription(
            "show serial stats                       - Shows the serial statistics for all classes in the current node.\n" +
            "show serial stats for class <ClassName> - Shows the serial statistics for the specified class in the current node.\n\n" +
            "Optional parameters:\n\n" + 
            "   at node <NodeName> - Executes the command at the specified node." );
      syntax.setExamples(
            "show serial stats\n" +
            "show serial stats for class example.Example\n" +
            "show serial stats at node Node1\n" + 
            "show serial stats for class example.Example at node Node1");
   }



   public SLStatement convertDslToSl( DSLStatement statement ) throws ParsingException
   {
      // invokeLocal treats a null class name as a request for the all-classes report, so a missing
      // FOR CLASS must reach the Definition as null.
      return new Definition( AtNodeOrAtDomainModifier.getValue( statement ),
            statement.getParameter( "ClassName" ).getValue() );
   }



   public SLResponse invoke( SLStatement statement, MFSession session, long timeout ) throws Exception
   {
      return invoke( ( ( Definition )statement ).nodeName, statement, session, timeout, false, false );
   }



   @Override
   public SLResponse invokeLocal( FabricNodeReference node, SLStatement statement, AbstractMFSession session, long timeout )
         throws Exception
   {
      Definition definition = ( Definition )statement;

      // The same null test picks the columns here and the branch below, keeping four-value rows
      // under four columns and five-value rows under five.
      RowSet result = new RowSet( createResultDescriptor( definition.className != null ) );

      if ( definition.className != null )
      {
         // These lists are changed by exists as rows are built, so they are not reused after the
         // loop.
         List<Long> loaders = getFactory().getOldLoaderVersions( definition.className );
         List<Long> supports = getFactory().getOldSerialSupportVersions( definition.className );
         List<Long> schemas = getManager().getSerialSchemaVersions( definition.className );

         // The TreeSet union lists versions in ascending order. Example: loaders [1,3] and schemas
         // [3,4] give rows 1, 3 and 4, where row 3 is true under Class Loader and Serial Schema
         // and false under Serial Support.
         for ( Long version : mergeValues( loaders, supports, schemas ) )
            result.addToRowSet( new Object[] 
            { 
               version, exists( loaders, version ), exists( supports, version ), exists( schemas, version )
            } );
      }
      else
      {
         Map<String, Integer> loaders = getFactory().getOldLoaderCount();
         Map<String, Integer> supports = getFactory().getOldSerialSupportCount();
         Map<String, Integer> schemas = getManager().getSerialSchemaCount();
         
         // Class names come out in alphabetical order, and each appears once even when all three
         // maps hold it.
         for ( String className : mergeValues( loaders.keySet(), supports.keySet(), schemas.keySet() ) )
            result.addToRowSet( new Object[] 
            { 
               className, formatSemanticType( className ), getCount( loaders, className ), getCount( supports, className ), 
               getCount( schemas, className )
            } );
      }

      return new SLResponse( result );
   }



   /**
    * A TreeSet both removes duplicates and sorts; the elements must be mutually comparable, and a
    * null element would throw NullPointerException.
    */
   private <T> Set<T> mergeValues( Collection<T>... values )
   {
      Set<T> result = new TreeSet<T>();
      
      Arrays.asList( values ).forEach( result::addAll );
      
      return result;
   }



   private String formatSemanticType( String className )
   {
      // A class with no resolved semantic class is shown as "n/a" rather than left empty.
      String result = callable.getSemanticTypeCache().resolveSemanticClass( className );
      return result != null ? result : "n/a";
   }



   private int getCount( Map<String, Integer> map, String className )
   {
      // Uses remove rather than get, so the map must be mutable; a class absent from the map
      // counts as 0.
      Integer result = map.remove( className );
      return result != null ? result : 0;
   }



   private boolean exists( List<Long> list, long version )
   {
      // The long version is boxed to Long, so this calls remove(Object), not remove(int index). It
      // deletes the first matching element and returns true only if one was found.
      return list.remove( version );
   }



   /**
    * The column order must match the value order of the arrays built in invokeLocal for the same
    * branch.
    */
   private static RowMetaData createResultDescriptor( boolean forClass )
   {
      RowMetaData result = new RowMetaData();

      if ( forClass )
      {
         addColumn( result, "Serial Version" );
         addColumn( result, "Class Loader" );
         addColumn( result, "Serial Support" );
         addColumn( result, "Serial Schema" );
      }
      else
      {
         addColumn( result, "Class" );
         addColumn( result, "Semantic Type" );
         addColumn( result, "Class Loader Count" );
         addColumn( result, "Serial Support Count" );
         addColumn( result, "Serial Schema Count" );
      }

      return result;
   }



   /**
    * Carries the optional target node and class name; invoke and invokeLocal read the private
    * fields directly.
    */
   public static class Definition extends AbstractSLStatement
   {
      private String nodeName;
      private String className;



      public Definition( String nodeName, String className )
      {
         super( NAME );
         this.nodeName = nodeName;
         this.className = className;
      }



      public String getNodeName()
      {
         return nodeName;
      }



      public String getClassName()
      {
         return className;
      }
   }
}
