/*
 * Implements SET TRANSFER BUFFER SIZE, which takes a number and a size unit of bytes, Kb or Mb.
 * convertDslToSl converts the pair to bytes with SizeUnit and rejects results above
 * Integer.MAX_VALUE. invoke rejects zero or negative sizes and then stores the value in the
 * session's SLSessionData. Validation is split across the two steps, so both must run before the
 * setting changes.
 */
package com.alvitra.slex;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.parameter.NumericParameter;

public class SetTransferBufferSizeOperation<T extends SLCallable> extends AbstractDSLOperation<T>
{
	public static final String NAME = "set transfer buffer size";
	public static String description =	"Sets the transfer buffer size used by operations and functions that transfer files from/to client to/from server.\n" +
										"Note: For Remote File Systems (i.e. HDFS) this controls the size of the buffer used to upload or download files.\n" +
										"      For example when working with Directory Tables and large files it may make sense to increase the buffer size.";

	public SetTransferBufferSizeOperation()
	{
		createDSLSyntax(NAME);
		
		syntax.setAction("SET TRANSFER BUFFER SIZE").addActionParameter(new NumericParameter("transferBufferSize")).setSyntaxHintSpace();
		syntax.addModifier(new ChoiceModifier("SizeUnit").addPossibleValues(SizeUnit.BYTES.getName(), SizeUnit.KILOBYTES.getName(), SizeUnit.MEGABYTES.getName()));
		syntax.setDescription(description);
		syntax.addTag(OperationTag.session);
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
	{
		// Long.parseLong throws NumberFormatException for non-numeric text. Parsing into a long
		// leaves room for the unit multiplication before the int range check.
		long transferBufferSize = Long.parseLong(statement.getParameter("transferBufferSize").getValue());
		
		// valueByName matches unit names ignoring case; for example 5 with Mb gives 5 << 20 =
		// 5242880 bytes, the session default.
		transferBufferSize = SizeUnit.valueByName(statement.getModifier("SizeUnit").getToken()).toBytes(transferBufferSize);
		
		// The check comes before the int cast below, which would otherwise cut the value; 3000 Mb
		// = 3145728000 bytes is rejected here.
		if (transferBufferSize > Integer.MAX_VALUE)
			throw new ParsingException("Transfer buffer should be less than " + Integer.MAX_VALUE + " bytes.");
		
		return new Definition((int)transferBufferSize);
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
	{
		Definition definition = (Definition)statement;
		
		if (definition.transferBufferSize <= 0)
			throw new Exception("Transfer buffer should be greater than zero.");

		session.getSLSessionData().setTransferBufferSize(definition.transferBufferSize);

		return new SLResponse();
	}

	public static class Definition extends AbstractSLStatement
	{
		private int transferBufferSize;
		
		protected Definition(int transferBufferSize)
		{
			super(NAME);
			this.transferBufferSize = transferBufferSize;
		}
	}
}
