/*
 * Handles the "describe component" command in two forms. Without the EVENTS modifier it answers
 * with a Property/Value table about the component. With EVENTS it answers with a five-column table
 * of the events the component produces and consumes. invoke resolves the node from the name's
 * prefix, or uses the moderator's own node when there is no prefix, and then looks the component
 * up on that node. A component that fails the sysadmin check is treated as not found. Completion
 * offers inherited-scope components that pass the inherited checkSysadmin.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.lib.filter.Filter;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.repository.types.Prototype;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractModeratorOperation;
import com.alvitra.sef.dispatcher.ReservedNames;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.EventConsumerReference;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.security.SecurityContext;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DescribeComponentOperation extends AbstractModeratorOperation
{
	public static final String	NAME	= "describe component";

	public DescribeComponentOperation()
	{
		super( false, true );

		createDSLSyntax( NAME );

		// Every exclusion value is a prefix of ACCESSOR. This keeps "describe component accessor",
		// even when partly typed, from being parsed as a component name.
		syntax.setAction( "DESCRIBE COMPONENT" ).addActionParameter(
				(SyntaxParameter)new ExpressionParameter( "ComponentName" )
						.addExclusionValues( "A", "AC", "ACC", "ACCE", "ACCES", "ACCESS", "ACCESSO", "ACCESSOR" )
						.setExcludedDelimiters( "@=" ) );

		syntax.addModifier( (AbstractModifier)new Modifier( "EVENTS", false ).setSyntaxHintSpace() );

		syntax.setDescription( "describe component &lt;ComponentName&gt;        - Shows information about the specified component.\n" +
		                       "describe component &lt;ComponentName&gt; events - Shows information about events of the specified component.\n\n" +
		                       "Parameter <i>ComponentName</i> must have the following format: [&lt;NodeName&gt;://]&lt;ComponentType&gt;.&lt;ComponentName&gt;" );

		syntax.setExamples( "describe component TestNode://Client_TLP.Example\n" +
		                    "describe component TestNode://Client_TLP.Example events" );

		syntax.addCompletionCommand( "list components all" );
	}

	@Override
	protected void doFillCompletionsList( DSLStatementSyntax.DSLStatementCompletion comp,
	                                      MFSession session,
	                                      List<String> completions )
	{
		// This check is the inherited per-component one, which differs from the
		// ListComponentsOperation check used in invoke.
		for( ComponentReference component : callable.getModerator().getComponents( EventScope.INHERITED ) )
		{
			if( checkSysadmin( session, component ) )
			{
				completions.add( component.getName() );
			}
		}
	}

	@Override
	public SLStatement convertDslToSl( DSLStatement statement ) throws ParsingException
	{
		return new Definition( statement.getParameter( "ComponentName" ).getValue(), statement.existsModifier( "EVENTS" ) );
	}

	@Override
	public SLResponse invoke( SLStatement statement,
	                          MFSession session,
	                          final long timeout ) throws Exception
	{
		Definition definition = (Definition)statement;

		String nodeName = ModeratorUtils.extractNodeName( definition.componentName );

		FabricNodeReference node = nodeName != null ? callable.getModerator().lookupFabricNode( nodeName ) :
		        callable.getModerator().getFabricNode();

		// An unknown node raises an exception, whereas an unknown component yields a failure
		// response.
		if( node == null )
		{
			throw new Exception( "Node not found." );
		}

		ComponentReference component = node.lookupComponent( definition.componentName );

		// The sysadmin check still runs when the component is missing, so it must accept a null
		// security context.
		SecurityContext security = component != null ? component.getSecurityContext() : null;

		// A component the session may not see becomes null. It then gets the same "Component not
		// found." answer as a missing one.
		if( !ListComponentsOperation.checkSysadmin( session, security ) )
		{
			component = null;
		}

		// The EVENTS flag picks the table: describeEvents for events, describeCommon for
		// properties.
		return component != null ?
		        new SLResponse( definition.needEvents ? describeEvents( component ) : describeCommon( session, component, security ) ) :
		        new SLResponse( "Component not found.", false );
	}

	private RowSet describeCommon( MFSession session,
	                               ComponentReference component,
	                               SecurityContext security ) throws Exception
	{
		RowSet result = new RowSet( createResultDescriptor() );

		// Tokens 0 to 2 are written below as node, type and name.
		List<String> nameTokens = ModeratorUtils.splitComponentFullName( component.getName() );

		result.addToRowSet( new Object[] { "Node", nameTokens.get( 0 ) } );

		result.addToRowSet( new Object[] { "Type", nameTokens.get( 1 ) } );

		result.addToRowSet( new Object[] { "Name", nameTokens.get( 2 ) } );

		result.addToRowSet( new Object[] { "Description", skipNull( component.getDescription() ) } );

		result.addToRowSet( new Object[] { "Model", component.getModel().toString() } );

		result.addToRowSet( new Object[] { "Scope", component.getEventScope() } );

		result.addToRowSet( new Object[] { "Owner", security != null ? security.getOwnerName() : "" } );

		result.addToRowSet( new Object[] { "Exception Strategy", component.getExceptionStrategy() } );

		result.addToRowSet( new Object[] { "Address", component.getAddress() } );

		result.addToRowSet( new Object[] { "Created On", getCreationTime( component ) } );

		// Bound events, consumers and the two replication lists add a row only when they have
		// something to show. Fabric Groups is always added.
		addBoundEventIds( component.listBoundEventIds(), result );

		addConsumers( component.listConsumers(), result );

		addReplicationSources( component.listReplicationSources(), result );

		addReplicationTargets( component.listReplicationTargets(), result );

		result.addToRowSet( new Object[] { "Fabric Groups", component.listGroups() } );

		return result;
	}

	private static RowMetaData createResultDescriptor()
	{
		RowMetaData result = new RowMetaData();
		addColumn( result, "Property" );
		addColumn( result, "Value" );
		return result;
	}

	private static void addBoundEventIds( List<String> eventIds,
	                                      RowSet result ) throws Exception
	{
		if( !eventIds.isEmpty() )
		{
			result.addToRowSet( new Object[] { "Bound Events", formatEventIds( eventIds ) } );
		}
	}

	private static void addConsumers( List<String> consumers,
	                                  RowSet result ) throws Exception
	{
		doAddConsumer( consumers, result, "Consumers" );
	}

	private static void addReplicationSources( List<String> replicationSources,
	                                           RowSet result ) throws Exception
	{
		doAddConsumer( replicationSources, result, "Replication Sources" );
	}

	private static void addReplicationTargets( List<String> replicationTargets,
	                                           RowSet result ) throws Exception
	{
		doAddConsumer( replicationTargets, result, "Replication Targets" );
	}

	/**
	 * Turns full names into short consumer names, drops reserved names, sorts the rest and adds
	 * them as one row. If the short names are "b", a reserved name and "a", the row holds [a, b].
	 * If every name is reserved, or the input is empty, no row is added.
	 */
	private static void doAddConsumer( List<String> consumers,
	                                   RowSet result,
	                                   String propertyName ) throws Exception
	{
		if( !consumers.isEmpty() )
		{
			List<String> shortNames = consumers.stream()
			        .map( ModeratorUtils::extractConsumerName )
			        .filter( name -> !ReservedNames.isReserved( name ) )
			        .sorted()
			        .collect( Collectors.toCollection( () -> new ArrayList<>( consumers.size() ) ) );

			if( !shortNames.isEmpty() )
			{
				result.addToRowSet( new Object[] { propertyName, shortNames } );
			}
		}
	}

	/**
	 * Outbound (producer) rows come before inbound (consumer) rows.
	 */
	private RowSet describeEvents( ComponentReference component ) throws Exception
	{
		RowSet result = new RowSet( createResultDescriptorForEvents() );

		addOutboundEvents( component, result );

		addInboundEvents( component, result );

		return result;
	}

	private static RowMetaData createResultDescriptorForEvents()
	{
		RowMetaData result = new RowMetaData();

		addColumn( result, "Event" );

		addColumn( result, "Event Model" );

		addColumn( result, "Type" );

		addColumn( result, "Consumer Name" );

		addColumn( result, "Event Filter" );

		return result;
	}

	/**
	 * Each bound event with a prototype in the cache gives one Producer row, with "-" for consumer
	 * and filter. Bound IDs that have no cached prototype are skipped.
	 */
	private void addOutboundEvents( ComponentReference component,
	                                RowSet result ) throws Exception
	{
		for( String eventId : component.listBoundEventIds() )
		{
			Prototype prototype = callable.getDatagramPrototypeCache().lookupPrototype( eventId );

			if( prototype != null )
			{
				result.addToRowSet( new Object[] { StringUtils.wrapEventId( eventId ), prototype.getModelName(), "Producer", "-", "-" } );
			}
		}
	}

	/**
	 * Each non-reserved inherited consumer's filter is expanded into event IDs through the
	 * prototype cache. A row is added for each ID that has a prototype. The same event can
	 * therefore appear once per consumer whose filter matches it.
	 */
	private void addInboundEvents( ComponentReference component,
	                               RowSet result ) throws Exception
	{
		for( EventConsumerReference consumer : component.getEventConsumers( EventScope.INHERITED ) )
		{
			String consumerName = ModeratorUtils.extractConsumerName( consumer.getName() );

			if( !ReservedNames.isReserved( consumerName ) )
			{
				List<String> eventIds =
						callable.getDatagramPrototypeCache().listEventIdsByFilter( new Filter( consumer.getEventFilter() ) );

				for( String eventId : eventIds )
				{
					Prototype prototype = callable.getDatagramPrototypeCache().lookupPrototype( eventId );

					if( prototype != null )
					{
						result.addToRowSet( new Object[] { StringUtils.wrapEventId( eventId ), prototype.getModelName(), "Consumer", consumerName,
						        consumer.getEventFilter() } );
					}
				}
			}
		}
	}

	/**
	 * Carries the component name and the EVENTS flag from convertDslToSl to invoke, which reads
	 * the fields directly.
	 */
	public static class Definition extends AbstractSLStatement
	{
		private String	componentName;

		private boolean	needEvents;

		public Definition( String componentName, boolean needEvents )
		{
			super( DescribeComponentOperation.NAME );

			this.componentName = componentName;

			this.needEvents = needEvents;
		}

		public String getComponentName()
		{
			return componentName;
		}

		public boolean needEvents()
		{
			return needEvents;
		}
	}
}
