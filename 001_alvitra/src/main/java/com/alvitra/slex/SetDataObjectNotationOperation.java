/*
 * Implements the SET DATA OBJECT NOTATION session command. The constructor declares its syntax
 * with one enum parameter. convertDslToSl turns the parsed text into a Definition carrying the
 * chosen DataObjectNotation, and invoke stores that value in the session's SLSessionData and
 * returns an empty SLResponse.
 */
package com.alvitra.slex;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.SLSessionData.DataObjectNotation;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.parameter.EnumParameter;

public class SetDataObjectNotationOperation<T extends SLCallable> extends AbstractDSLOperation<T>
{
	public static final String NAME = "set data object notation";

	public SetDataObjectNotationOperation()
	{
		createDSLSyntax(NAME);
		
		syntax.setAction("SET DATA OBJECT NOTATION").addActionParameter(new EnumParameter("Notation", DataObjectNotation.class));
		syntax.setDescription("Sets a data object notation used for objects returned from dataspace queries in SLANG session.\nNOTE: This setting is applicable for operation thru SLANG session only.");
		syntax.addTag(OperationTag.session);
	}
	
	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
	{
		// The parameter text is lower-cased before Enum.valueOf, so it matches constants spelled
		// in lower case such as none; text matching no constant throws IllegalArgumentException.
		return new Definition(DataObjectNotation.valueOf(statement.getParameter("Notation").getValue().toLowerCase()) );
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
	{
		// invoke accepts only the Definition built by convertDslToSl; any other SLStatement fails
		// the cast before the session is changed.
		session.getSLSessionData().setDataObjectNotation(((Definition)statement).notation);

		return new SLResponse();
	}
	
	public static class Definition extends AbstractSLStatement
	{
		private DataObjectNotation notation;
		
		protected Definition(DataObjectNotation notation)
		{
			super(NAME);
			this.notation = notation;
		}
	}
}
