/*
 * Defines a parameterless DSL operation that reports the session's transfer buffer size.
 * convertDslToSl ignores the parsed statement's content and returns an empty Definition named
 * NAME. invoke reads the size from the session data, treats it as a byte count, and returns it as
 * text in a one-row, one-column row set titled Transfer Buffer Size.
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

/**
 * <p>
 * Definition of the get transfer buffer size command.
 */
public class GetTransferBufferSizeOperation<T extends SLCallable> extends AbstractDSLOperation<T>
{
    public static final String NAME = "get transfer buffer size";

    public GetTransferBufferSizeOperation()
    {
        createDSLSyntax(NAME);
        syntax.setAction("GET TRANSFER BUFFER SIZE");
        syntax.setDescription("Returns the transfer buffer size of the current session.");
        syntax.addTag(OperationTag.session);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        return new Definition();
    }

    public SLResponse invoke(SLStatement statement, MFSession session, long timeout)
            throws Exception
    {
        RowSet result = new RowSet(
                createResultDescriptor());
        // The raw int is read as a count of bytes and passed to SizeUnit.convertToBestFractional,
        // and the cell holds the toString of that result rather than the plain number.
        result.addToRowSet(new Object[]
                {SizeUnit.convertToBestFractional(
                        session.getSLSessionData().getTransferBufferSize(),
                        SizeUnit.BYTES).toString()});
        return new SLResponse(
                result);
    }

    static RowMetaData createResultDescriptor()
    {
        RowMetaData result = new RowMetaData();
        addColumn(
                result,
                "Transfer Buffer Size");
        return result;
    }

    public static class Definition extends AbstractSLStatement
    {
        protected Definition()
        {
            // The name passed to the statement base class matches the operation's DSL syntax name.
            super(
                    NAME);
        }
    }
}
