package com.alvitra.runtime.mf.operation.selector;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * This operation implements the "drop range" command.
 * It removes the range constraint with the specified name.
 */

public class DropRangeOperation extends AbstractRangeOperation
{
    /**
     * The name of the command.
     */
    public static final String NAME = "drop range";

    /**
     * Default constructor.
     */
    public DropRangeOperation()
    {
        createDSLSyntax(NAME);
        syntax.setAction("DROP RANGE");
        // The flags match DropDomainOperation, so both drop commands accept the same main
        // modifiers.
        addMainModifiers(true, true);
        syntax.setDescription("Drops the specified Range Constraint.");
        syntax.setExamples("drop range TestRange");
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
        // The range name is not checked here, so any null or unknown name is left for
        // dropRangeConstraint to handle.
        return new Definition(getRangeName(statement));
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
        Definition defn = (Definition)stmnt;
        // The drop is sent through the connection; errors surface as exceptions from invoke, not
        // as a failed response.
        getConnection().dropRangeConstraint(defn.getEntityName());
        return new SLResponse();
    }

    /**
     * The class encapsulates properties of the "drop range" command.
     */
    static class Definition extends AbstractRangeOperation.AbstractDefinition
    {
        /**
         * The main constructor for the range drop command.
         * @param rangeName range name.
         */
        Definition(String rangeName)
        {
            // The range name is kept as the entity name that invoke reads.
            super(NAME, rangeName);
        }
    } // Definition
} // DropRangeOperation
