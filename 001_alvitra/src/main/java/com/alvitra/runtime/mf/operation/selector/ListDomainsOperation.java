package com.alvitra.runtime.mf.operation.selector;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractSelectorOperation;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;

/**
 * This operation implements the "list domain constraints" command.
 * It lists all domain constraints.
 */

public class ListDomainsOperation extends AbstractSelectorOperation
{
    /**
     * The name of the command.
     */
    public static final String NAME = "list domain constraints";

    /**
     * Default constructor.
     */
    public ListDomainsOperation()
    {
        createDSLSyntax(NAME);
        syntax.setAction("LIST DOMAIN CONSTRAINTS");
        syntax.setDescription("Returns a list of all Domain Constraints.");
        // The moderator tag groups this command with the other moderator commands; it takes no
        // parameters.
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
        // The statement carries no arguments, so the DSL content is ignored.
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
        // Domains are sorted so the listing order is stable. The type is written as its enum name,
        // and an empty store yields an empty row set.
        getSortedDomains(mod.getDomainConstraints().stream()).forEach(
                d -> addValues(res, d.getName(), d.getType().name()));

        return new SLResponse(res);
    }

    /**
     * The static function builds a descriptor of the result set returned by the statement used
     * for multiple domains definition.
     *
     * @return the result set descriptor.
     */
    static RowMetaData createResultDescriptor()
    {
        // This has package visibility, unlike the private descriptors in the describe operations,
        // so other classes in the package can reuse it. The first column is headed "Domain", not
        // "Name".
        RowMetaData res = new RowMetaData();
        addColumn(res, "Domain");
        addColumn(res, "Type");
        return res;
    }

    /**
     * The class encapsulates the properties of the domains listing command.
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
} // ListDomainsOperation
