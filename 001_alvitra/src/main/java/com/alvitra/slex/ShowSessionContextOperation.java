/*
 * Implements SHOW SESSION CONTEXT, which reports the current session's file session context.
 * convertDslToSl has no parameters to read and returns an empty Definition. invoke ignores that
 * statement and builds a RowSet with one "Session Context" column and one row holding the context
 * from SLSessionData.
 */
package com.alvitra.slex;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;

public class ShowSessionContextOperation<T extends SLCallable> extends AbstractDSLOperation<T>
{
	public static final String NAME = "show session context";

	public ShowSessionContextOperation()
	{
		createDSLSyntax(NAME);
		
		syntax.setAction("SHOW SESSION CONTEXT");
		syntax.setDescription("Returns the session context for the current session.");
		syntax.addTag(OperationTag.session);
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
	{
		return new Definition();
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
	{
		RowSet result = new RowSet(createResultDescriptor());
		
		result.addToRowSet(new Object[] {session.getSLSessionData().getSLFileSessionContext()});
		
		return new SLResponse(result);
	}

	/**
	 * Builds the one-column metadata that invoke fills; each call returns a fresh RowMetaData.
	 */
	static RowMetaData createResultDescriptor()
	{
		RowMetaData descriptor = new RowMetaData();

		addColumn(descriptor, "Session Context");

		return descriptor;
	}

	public static class Definition extends AbstractSLStatement
	{
		protected Definition()
		{
			super(NAME);
		}
	}
}
