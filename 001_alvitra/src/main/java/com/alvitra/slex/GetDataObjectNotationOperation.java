/*
 * Defines a parameterless DSL operation that reports the data object notation held in the caller's
 * session data. Its DSL form converts to an empty Definition statement that carries only the
 * operation name. Invoking it returns a row set with one row and one column.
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
 * Get data object notation operation definition.
 */
public class GetDataObjectNotationOperation<T extends SLCallable> extends AbstractDSLOperation<T>
{
    public static final String NAME = "get data object notation";

    public GetDataObjectNotationOperation()
    {
        // Registers the syntax under NAME, the same name the Definition statement carries, so the
        // statement and its operation match by name.
        createDSLSyntax(NAME);
        syntax.setAction("GET DATA OBJECT NOTATION");
        syntax.setDescription("Returns the data object notation used for objects returned from dataspace queries in SLANG session.");
        syntax.addTag(OperationTag.session);
    }

    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        return new Definition();
    }

    public SLResponse invoke(SLStatement statement, MFSession session, long timeout)
            throws Exception
    {
        RowSet rowSet = new RowSet(
                createResultDescriptor());
        // The enum has no custom toString, so the cell holds the constant's name: a session set to
        // json_pretty yields the text json_pretty.
        rowSet.addToRowSet(new Object[]
                {session.getSLSessionData().getDataObjectNotation().toString()});
        return new SLResponse(
                rowSet);
    }

    static RowMetaData createResultDescriptor()
    {
        RowMetaData result = new RowMetaData();
        addColumn(
                result,
                "Data Object Notation");
        return result;
    }

    public static class Definition extends AbstractSLStatement
    {
        /**
         * Protected; within this code only convertDslToSl creates it.
         */
        protected Definition()
        {
            super(
                    NAME);
        }
    }
}
