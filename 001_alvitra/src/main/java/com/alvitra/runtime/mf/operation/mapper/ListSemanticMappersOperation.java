/*
 * Implements LIST SEMANTIC MAPPERS, a command that takes no parameters. invoke builds a
 * single-column row set from createResultDescriptor and adds one row per name the semantic map
 * repository returns, so an empty repository yields a row set with a header and no rows.
 */
package com.alvitra.runtime.mf.operation.mapper;

import com.alvitra.omf.mapper.SemanticMapRepositoryUtils;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class ListSemanticMappersOperation extends AbstractMapperOperation
{
    public static final String NAME = "list semantic mappers";




    public ListSemanticMappersOperation()
    {
        createDSLSyntax(NAME);

        syntax.setAction("LIST SEMANTIC MAPPERS");
        syntax.setDescription("Returns a list of semantic mappers in the node.");
    }





    @Override
    public SLStatement convertDslToSl(final DSLStatement statement) throws ParsingException
    {
        return new Definition();
    }





    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long callTimeoutMillis) throws Exception
    {
        RowSet result = new RowSet(createResultDescriptor());

        // Each row is a one-element array to match the single Name column; adding a column to the
        // descriptor means widening these arrays as well.
        for (String mapper : SemanticMapRepositoryUtils.listSemanticMaps())
            result.addToRowSet(new Object[] {mapper});

        return new SLResponse(result);
    }






    static RowMetaData createResultDescriptor()
    {
        RowMetaData result = new RowMetaData(10);
        addColumn(result, "Name");

        return result;
    }





    /**
     * Carries nothing beyond the operation name, since the command has no parameters.
     */
    public static class Definition extends AbstractSLStatement
    {
        public Definition()
        {
            super(NAME);
        }
    }
}
