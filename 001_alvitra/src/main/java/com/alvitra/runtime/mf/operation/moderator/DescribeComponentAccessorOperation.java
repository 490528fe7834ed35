/*
 * Registers the "describe component accessor" command and answers it with a two-column
 * Property/Value table about one accessor session. The constructor builds the command syntax.
 * convertDslToSl wraps the parsed session name in a Definition, and invoke casts the statement
 * back to read that name and look the session up through the moderator. Completion offers the
 * moderator's accessor session names, leaving out those whose component counts as a system
 * component.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.lib.dispatcher.ConsumerState;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.AccessorSessionReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

import java.util.List;

public class DescribeComponentAccessorOperation extends AbstractNodeOperation
{
	public static final String	NAME	= "describe component accessor";

	public DescribeComponentAccessorOperation()
	{
		createDSLSyntax( NAME );

		syntax.setAction( "DESCRIBE COMPONENT ACCESSOR" ).addActionParameter( new ExpressionParameter( "SessionName" ) );

		syntax.setDescription( "Shows information about an accessor opened to the specified component." );

		syntax.setSyntaxDescription(
				"The name must be in the following format: [<NodeName>://]<ComponentType>.<ComponentName>:<SessionName>" );

		syntax.setExamples( "describe component accessor TestNode://Client_TLP.Example:Session1" );

		syntax.addCompletionCommand( "list component accessors" );

		syntax.addTag( OperationTag.accessor );
	}

	@Override
	protected void doFillCompletionsList( DSLStatementSyntax.DSLStatementCompletion comp,
	                                      MFSession session,
	                                      List<String> completions )
	{
		try
		{
			// Any exception while listing or splitting names is swallowed, so completion just
			// keeps whatever names were added before the failure. Tokens 1 and 2 are the same
			// positions that DescribeConsumerOperation labels component type and component name.
			for( String consumer : callable.getModerator().listAccessorSessions() )
			{
				List<String> tokens = ModeratorUtils.splitConsumerFullName( consumer );

				if( !AbstractListEndpointsOperation.isSystemComponent( tokens.get( 1 ), tokens.get( 2 ) ) )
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
	public SLStatement convertDslToSl( DSLStatement statement ) throws ParsingException
	{
		return new Definition( statement.getParameter( "SessionName" ).getValue() );
	}

	@Override
	public SLResponse invoke( SLStatement statement,
	                          MFSession session,
	                          final long timeout ) throws Exception
	{
		AccessorSessionReference consumer =
				callable.getModerator().lookupAccessorSession( ( (Definition)statement ).getSessionName() );

		// An unknown session name gives a failure response, not an exception.
		if( consumer == null )
		{
			return new SLResponse( "Accessor session not found.", false );
		}

		RowSet result = new RowSet( createResultDescriptor() );

		result.addToRowSet( new Object[] { "Node", ModeratorUtils.extractNodeName( consumer.getName() ) } );

		result.addToRowSet(
				new Object[] { "Component", ModeratorUtils.extractComponentNameFromConsumerName( consumer.getName() ) } );

		result.addToRowSet( new Object[] { "Session Name", consumer.getSessionName() } );

		result.addToRowSet( new Object[] { "Accessor Component", consumer.getAccessorComponentName() } );

		result.addToRowSet( new Object[] { "Accessor Name", consumer.getAccessorName() } );

		result.addToRowSet( new Object[] { "SLANG Session", consumer.isSLSession() } );

		// This value is a fixed "Request" and is not read from the session.
		result.addToRowSet( new Object[] { "Consumer Mode", "Request" } );

		result.addToRowSet( new Object[] { "Event Scope", consumer.getEventScope() } );

		result.addToRowSet( new Object[] { "Address", consumer.getAddress() } );

		// State rows are added only when the session reports a state. Time is the current clock in
		// milliseconds minus the state's start time: a start time of 1000 read at 4500 gives 3500.
		ConsumerState state = consumer.getCurrentState();

		if( state != null )
		{
			result.addToRowSet( new Object[] { "State", state.getWorkingState() } );

			if( state.getWorkingState() == ConsumerState.WorkingState.BUSY )
			{
				result.addToRowSet( new Object[] { "Time", System.currentTimeMillis() - state.getStartTime() } );
			}
		}

		return new SLResponse( result );
	}

	private static RowMetaData createResultDescriptor()
	{
		RowMetaData result = new RowMetaData();
		addColumn( result, "Property" );
		addColumn( result, "Value" );
		return result;
	}

	/**
	 * Carries the session name from convertDslToSl to invoke. It is built under the same NAME as
	 * the operation.
	 */
	public static class Definition extends AbstractSLStatement
	{
		private String	sessionName;

		public Definition( String sessionName )
		{
			super( DescribeComponentAccessorOperation.NAME );

			this.sessionName = sessionName;
		}

		public String getSessionName()
		{
			return sessionName;
		}
	}
}
