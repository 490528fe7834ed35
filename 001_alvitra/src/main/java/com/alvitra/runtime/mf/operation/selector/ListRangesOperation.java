package com.alvitra.runtime.mf.operation.selector;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;

/**
 * This operation implements the "list ranges" command.
 * It lists all range constraints.
 */

public class ListRangesOperation extends AbstractRangeOperation
{
    /**
     * The name of the command.
     */
    public static final String NAME = "list ranges";

    /**
     * Default constructor.
     */
    public ListRangesOperation()
    {
        createDSLSyntax(NAME);
        syntax.setAction("LIST RANGES");
        syntax.setDescription("Returns a list of all Range Constraints.");
        // The command takes no parameters and is tagged as a moderator command.
        syntax.addTag(OperationTag.moderator);
    }

    /**
     * The function converts a DSL statement to the SL statement.
     * @param statement the DSL statement.
     * @return the SL statement.
     * @throws ParsingException if an error occurs during the DSL statement parsing.
     */
    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        // There are no arguments to parse, so a bare Definition is returned.
        return new Definition();
    }

    /**
     * The function performs the operation.
     * @param stmnt the SL statement to perform the operation on, as returned by the
     * convertDslToSl method.
     * @param sess the current user session.
     * @param timeout the maximum allowed time to perform the operation.
     * @return the operation response sent to the caller.
     * @throws Exception if an error occurs during operation execution.
     */
    @Override
    public SLResponse invoke(SLStatement stmnt, MFSession sess, long timeout) throws Exception
    {
        RowSet res = new RowSet(createResultDescriptor());

        Moderator mod = callable.getModerator();
        // Ranges are sorted for a stable order. The type is passed as is, whereas the domain
        // listing uses name(). If there are no ranges, an empty row set is returned.
        getSortedRanges(mod.getRangeConstraints().stream()).forEach(r -> addValues(res, r.getName(), r.getType()));
        return new SLResponse(res);
    }

    /**
     * The static function builds a descriptor of the result set returned by the statement used
     * for multiple ranges definition.
     *
     * @return the result set descriptor.
     */
    static RowMetaData createResultDescriptor()
    {
        // This has package visibility so other classes in the package can reuse it; the column
        // order must match the addValues call in invoke.
        RowMetaData res = new RowMetaData();
        addColumn(res, "Name");
        addColumn(res, "Type");
        return res;
    }

    /**
     * The class encapsulates the properties of the ranges listing command.
     */
    static class Definition extends AbstractSLStatement
    {
        /**
         * The main constructor.
         */
        Definition()
        {
            super(NAME);
        }
    } // Definition
} // ListRangesOperation
