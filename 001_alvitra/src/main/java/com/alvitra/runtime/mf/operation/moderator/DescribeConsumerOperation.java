/*
 * Handles the "describe consumer" command, answering with a table about one consumer. invoke looks
 * the consumer up through the moderator and hides it when ListConsumersOperation's sysadmin check
 * fails. createResult picks the table from the EVENTS flag: event IDs with the selector for event
 * consumers, or otherwise Property/Value rows. Those rows come from the common fields, then from
 * fields chosen by the consumer's runtime type, then from the current working state. Completion
 * offers consumer names that are not system consumers.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.lib.dispatcher.ConsumerState;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractModeratorOperation;
import com.alvitra.sef.enums.FlowControlMode;
import com.alvitra.sef.moderator.AsyncConsumerReference;
import com.alvitra.sef.moderator.ConsumerReference;
import com.alvitra.sef.moderator.DirectConsumerReference;
import com.alvitra.sef.moderator.EventConsumerReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.moderator.ReceiverReference;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

import java.util.List;

public class DescribeConsumerOperation extends AbstractModeratorOperation
{
	public static final String	NAME	= "describe consumer";

	public DescribeConsumerOperation()
	{
		super( false, true );

		createDSLSyntax( "describe consumer" );

		syntax.setAction( "DESCRIBE CONSUMER" ).addActionParameter( new ExpressionParameter( "ConsumerName" ) );

		syntax.addModifier( (AbstractModifier)new Modifier( "EVENTS", false ).setSyntaxHintSpace() );

		syntax.setCompactSyntax( "describe consumer <ConsumerName> [events]" );

		syntax.setDescription( "Shows information about the specified event consumer.\n" +
		                       "Parameter ConsumerName must have the following format: " +
		                       "[<NodeName>://]<ComponentType>.<ComponentName>:<ConsumerName>" );

		syntax.setSyntaxDescription( "Optional parameters:\n\n" +
		                             "   events - Shows information about all events of the event consumer." );

		syntax.setExamples( "describe consumer TestNode://TestType.TestName:Test\n" +
		                    "describe consumer TestNode://TestType.TestName:Test events" );

		syntax.addTag( OperationTag.session );

		syntax.addCompletionCommand( "list consumers" );
	}

	@Override
	public SLStatement convertDslToSl( DSLStatement statement ) throws ParsingException
	{
		return new Definition( statement.getParameter( "ConsumerName" ).getValue(), statement.existsModifier( "EVENTS" ) );
	}

	@Override
	protected void doFillCompletionsList( DSLStatementSyntax.DSLStatementCompletion comp,
	                                      MFSession session,
	                                      List<String> completions )
	{
		try
		{
			// Exceptions while listing or splitting names are swallowed, so completion keeps only
			// what was gathered before the failure. Tokens 1 to 3 are component type, component
			// name and consumer name.
			for( String consumer : callable.getModerator().listConsumers() )
			{
				List<String> tokens = ModeratorUtils.splitConsumerFullName( consumer );

				if( !AbstractListEndpointsOperation.isSystemConsumer( tokens.get( 1 ), tokens.get( 2 ), tokens.get( 3 ) ) )
				{
					completions.add( consumer );
				}
			}
		}
		catch( Exception e )
		{
		}
	}

	@Override
	public SLResponse invoke( SLStatement statement,
	                          MFSession session,
	                          final long timeout ) throws Exception
	{
		ConsumerReference consumer = callable.getModerator().lookupConsumer( ( (Definition)statement ).getConsumerName() );

		// The permission check runs only on a found consumer. A failing check produces the same
		// "Consumer not found." answer as a missing consumer.
		if( consumer != null && !ListConsumersOperation.checkSysadmin( consumer, callable.getModerator(), session ) )
		{
			consumer = null;
		}

		return consumer != null ?
		        new SLResponse( createResult( consumer, ( (Definition)statement ).events ) ) :
		        new SLResponse( "Consumer not found.", false );
	}

	private RowSet createResult( ConsumerReference consumer,
	                             boolean events ) throws Exception
	{
		RowSet result = new RowSet( createResultDescriptor( events ) );

		// The event table is built only when EVENTS was given and the consumer is an
		// EventConsumerReference. Otherwise the else branch builds the property rows.
		if( events && consumer instanceof EventConsumerReference )
		{
			List<String> eventIds = AbstractListEndpointsOperation.getEventIds( (EventConsumerReference)consumer );

			if( !eventIds.isEmpty() )
			{
				// The selector is shown once, on the first event's row, and later rows carry an
				// empty string. For IDs [e1, e2, e3], only e1's row has the selector.
				result.addToRowSet( new Object[] { StringUtils.wrapEventId( eventIds.get( 0 ) ),
				        skipNull( ( (EventConsumerReference)consumer ).getEventSelector() ) } );

				for( int i = 1; i < eventIds.size(); i++ )
				{
					result.addToRowSet( new Object[] { StringUtils.wrapEventId( eventIds.get( i ) ),
					        "" } );
				}
			}
		}
		else
		{
			addCommonRows( consumer, result );

			// At most one branch runs, and the first matching type decides. Consumers of other
			// types get only the common rows and the state rows.
			if( consumer instanceof AsyncConsumerReference )
			{
				addAsyncConsumerRows( (AsyncConsumerReference)consumer, result );
			}
			else if( consumer instanceof DirectConsumerReference )
			{
				addEventConsumerFields( (DirectConsumerReference)consumer, result );
			}
			else if( consumer instanceof ReceiverReference )
			{
				addReceiverFields( (ReceiverReference)consumer, result );
			}

			// State rows come last. The Time row holds the elapsed milliseconds since the state's
			// start time and appears only while the state is BUSY.
			ConsumerState state = consumer.getCurrentState();

			if( state != null )
			{
				result.addToRowSet( new Object[] { "State", state.getWorkingState() } );

				if( state.getWorkingState() == ConsumerState.WorkingState.BUSY )
				{
					result.addToRowSet( new Object[] { "Time", System.currentTimeMillis() - state.getStartTime() } );
				}
			}
		}

		return result;
	}

	/**
	 * The column pair must match the rows createResult adds for the same flag.
	 */
	private static RowMetaData createResultDescriptor( boolean events )
	{
		RowMetaData result = new RowMetaData();

		if( events )
		{
			addColumn( result, "Event Id" );
			addColumn( result, "Event Selector" );
		}
		else
		{
			addColumn( result, "Property" );
			addColumn( result, "Value" );
		}

		return result;
	}

	/**
	 * Async consumers get the event fields, then the depth and flow-control rows, then the
	 * delivery rows.
	 */
	private static void addAsyncConsumerRows( AsyncConsumerReference consumer,
	                                          RowSet result ) throws Exception
	{
		addEventConsumerFields( consumer, result );

		addCommonAsyncConsumerRows( consumer.getMaxDepth(), consumer.getCurrentDepth(), consumer.getFlowControlMode(), result );

		result.addToRowSet( new Object[] { "Delivery Mode", consumer.getDeliveryMode() } );

		result.addToRowSet( new Object[] { "Delivery Spin Wait", consumer.getDeliverySpinWait() } );
	}

	/**
	 * Receivers get the same rows as async consumers except the two delivery rows.
	 */
	private static void addReceiverFields( ReceiverReference consumer,
	                                       RowSet result ) throws Exception
	{
		addEventConsumerFields( consumer, result );

		addCommonAsyncConsumerRows( consumer.getMaxDepth(), consumer.getCurrentDepth(), consumer.getFlowControlMode(), result );
	}

	private static void addCommonRows( ConsumerReference consumer,
	                                   RowSet result ) throws Exception
	{
		// Tokens 0 to 3 map to node, component type, component name and consumer name.
		List<String> nameTokens = ModeratorUtils.splitConsumerFullName( consumer.getName() );

		result.addToRowSet( new Object[] { "Node", nameTokens.get( 0 ) } );

		result.addToRowSet( new Object[] { "Component Type", nameTokens.get( 1 ) } );

		result.addToRowSet( new Object[] { "Component Name", nameTokens.get( 2 ) } );

		result.addToRowSet( new Object[] { "Consumer Name", nameTokens.get( 3 ) } );

		// The shown mode is derived from the exchange role by ModeratorUtils.
		result.addToRowSet( new Object[] { "Mode", ModeratorUtils.getConsumerMode( consumer.getExchangeRole() ) } );

		result.addToRowSet( new Object[] { "Scope", consumer.getEventScope() } );

		result.addToRowSet( new Object[] { "Address", consumer.getAddress() } );
	}

	/**
	 * The Events value is the string form of the event ID list, followed by " when (<selector>)"
	 * when a selector is set. With a selector of x>1, the value ends in " when (x>1)".
	 */
	private static void addEventConsumerFields( EventConsumerReference consumer,
	                                            RowSet result ) throws Exception
	{
		result.addToRowSet( new Object[] { "Events",
		        AbstractListEndpointsOperation.getEventIds( consumer ) +
		                ( consumer.getEventSelector() != null ? " when (" + consumer.getEventSelector() + ")" : "" ) } );

		result.addToRowSet( new Object[] { "No Local", consumer.noLocal() } );

		result.addToRowSet( new Object[] { "Group", skipNull( consumer.getGroupName() ) } );
	}

	/**
	 * Max Depth and Flow Control Mode are always added, and the Current Depth row depends on the
	 * check below.
	 */
	private static void addCommonAsyncConsumerRows( int maxDepth,
	                                                int currentDepth,
	                                                FlowControlMode flowControlMode,
	                                                RowSet result ) throws Exception
	{
		result.addToRowSet( new Object[] { "Max Depth", maxDepth } );

		// -1 means the current depth is unknown
		if( currentDepth != -1 )
		{
			result.addToRowSet( new Object[] { "Current Depth", currentDepth } );
		}

		result.addToRowSet( new Object[] { "Flow Control Mode", flowControlMode } );
	}

	/**
	 * Carries the consumer name and the EVENTS flag from convertDslToSl to invoke. The constructor
	 * always overwrites the false default of events.
	 */
	public static class Definition extends AbstractSLStatement
	{
		private String	consumerName;

		private boolean	events	= false;

		public Definition( String consumerName, boolean events )
		{
			super( NAME );

			this.consumerName = consumerName;

			this.events = events;
		}

		public String getConsumerName()
		{
			return consumerName;
		}

		public boolean isEvents()
		{
			return events;
		}
	}
}
