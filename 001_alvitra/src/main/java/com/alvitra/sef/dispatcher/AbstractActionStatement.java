package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sef.FabricEventSinkException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.evtrigger.function.statement.AbstractStatement;
import com.alvitra.sef.evtrigger.function.statement.AbstractStatementWithErrorHandling;
import com.alvitra.sef.evtrigger.function.statement.Statement;

/**
 * The base class for statements that work with principal objects
 */
public abstract class AbstractActionStatement extends
		AbstractStatementWithErrorHandling
{
	/**
	 * Constructor 
	 */
	protected AbstractActionStatement(Statement.StatementType type, AbstractStatement parent)
	{
		super(type, parent);
	}

	/**
	 * Resets specified event
	 * 
	 * @param event event to reset
	 * @throws FabricEventSinkException
	 */
	protected void resetEvent(ImmutableEventDatagram event) throws FabricEventSinkException
	{
		// Delegates to the sink factory so statements share its reset logic.
		FabricEventSinkFactoryImpl.reset(event);
	}

	/**
	 * Sets event identifier to specified event
	 * @param event target event
	 * @param eventId identifier to set to specified event
	 * @throws SDOFormatException
	 * @throws FabricEventSourceException
	 */
	protected void setEventId(ImmutableEventDatagram event, String eventId) throws SDOFormatException, 
			FabricEventSourceException
	{
		// Delegates to the source factory, which may throw if the id is not accepted.
		FabricEventSourceFactoryImpl.setEventId(event, eventId);
	}	
}
