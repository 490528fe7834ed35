/*
 * Lists the tool's console consumers as a table for "list consumers", with an optional CONSOLE
 * word. createResultDescriptor defines six columns, and invoke adds one row per consumer with its
 * values in the same order, so the two must change together. The command is offered only while the
 * tool is connected and not anonymous.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;

class ListConsumersOperation extends AbstractConsumerOperation
{
	private static final String NAME = "list consumers";

	public ListConsumersOperation()
	{
		createDSLSyntax(NAME);
		syntax.setAction("LIST CONSUMERS");
		syntax.addModifier(new Modifier("CONSOLE").setSyntaxHintSpace());
		syntax.setDescription("Returns a list of all console consumers.");
	}

	@Override
	public boolean isVisible(MFSession session)
	{
		// Visibility depends on live tool state, so the command can appear or disappear as the
		// connection changes.
		return callable.isConnected() && !callable.isAnonymous();
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
	{
		return new Definition();
	}

	@Override
	public SLResponse invoke(SLStatement sl, MFSession session, long requestId) throws Exception
	{
		// An empty consumer list yields a table that has the six columns and no rows.
		RowSet rowSet = new RowSet(createResultDescriptor());
		for (SLANGTool.ConsoleConsumer c : callable.getConsumers())
		{
			// The argument order must match the column order in createResultDescriptor; the Event
			// value comes from getEventInfo rather than straight from a consumer field.
			addValues(rowSet, c.name, c.async, getEventInfo(c), c.eventScope, c.actions, c.isStarted);
		}
		return new SLResponse(rowSet);
	}

	/**
	 * Public and static, so the column layout can be built without an instance of this operation.
	 */
	public static RowMetaData createResultDescriptor()
	{
		RowMetaData result = new RowMetaData();
		addColumn(result, "Name");
		addColumn(result, "Async");
		addColumn(result, "Event");
		addColumn(result, "Scope");
		addColumn(result, "Actions");
		addColumn(result, "Started");
		return result;
	}

	static class Definition extends AbstractSLStatement
	{
		Definition()
		{
			super(NAME);
		}
	}
}
