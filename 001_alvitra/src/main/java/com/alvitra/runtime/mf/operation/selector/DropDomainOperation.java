package com.alvitra.runtime.mf.operation.selector;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractSelectorOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * This operation implements the "drop domain constraint" command.
 * It removes the domain constraint with the specified name.
 */

public class DropDomainOperation extends AbstractSelectorOperation
{
    /**
     * The name of the command.
     */
    public static final String NAME = "drop domain constraint";

    /**
     * Default constructor.
     */
    public DropDomainOperation()
    {
        createDSLSyntax(NAME);
        syntax.setAction("DROP DOMAIN CONSTRAINT");
        // Here both flags are true, whereas describe passes (true, false); the second flag is the
        // only difference in how the main modifiers are set up.
        addMainModifiers(true, true);
        syntax.setDescription("Drops the specified Domain Constraint.");
        syntax.setExamples("drop domain constraint TestDomain");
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
        // No null check on the name is made here; whatever getDomainName returns is passed
        // straight to the drop call.
        return new Definition(getDomainName(statement));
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
        // The drop goes through the connection rather than the moderator that the read-only
        // operations use. Any failure propagates as an exception from invoke.
        getConnection().dropDomainConstraint(defn.getEntityName());
        // An empty response signals success, since there is no result data to return.
        return new SLResponse();
    }

    /**
     * The class encapsulates properties of the "drop domain constraint" command.
     */
    static class Definition extends AbstractSelectorOperation.AbstractDefinition
    {
        /**
         * The constructor for the domain drop command.
         * @param domainName domain name.
         */
        Definition(String domainName)
        {
            // The domain name is kept as the entity name used by invoke.
            super(NAME, domainName);
        }
    } // Definition
} // DropDomainOperation
