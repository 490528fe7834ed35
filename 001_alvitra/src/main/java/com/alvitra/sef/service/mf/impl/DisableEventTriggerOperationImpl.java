/*
 * Implements DISABLE EVENT TRIGGER. It parses one trigger name and offers the existing trigger
 * names for completion. It asks the trigger manager delegate to disable that trigger after
 * confirming that the trigger exists. An unknown name returns a response flagged false and calls
 * nothing else on the delegate.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.EventTriggerManagerDelegate;
import com.alvitra.sef.service.mf.operation.DisableEventTriggerOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;

/**
 * Operation for disabling trigger.
 */
public class DisableEventTriggerOperationImpl extends AbstractServiceOperation
{
    /**
     * Operation name.
     */
    public static final String NAME = "disable event trigger";

    public DisableEventTriggerOperationImpl()
    {
        createDSLSyntax(NAME);
        syntax.setAction("DISABLE EVENT TRIGGER")
                .addActionParameter(new IdentifierParameter("TriggerName"));
        // The help text says a stopped service only has autoenable cleared. That distinction is
        // made inside the delegate, not in this class.
        syntax.setDescription("If service is running sets autoenable to false and disables a trigger with a given name, halting event processing.\n"
                + "If service is not running only sets autoenable to false.");

        syntax.addCompletionCommand("list event triggers");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        // Only the raw name is captured; existence is checked later, in invoke.
        return new DisableEventTriggerOperation(statement.getParameter("TriggerName").getValue());
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions)
    {
        EventTriggerManagerDelegate triggerManagerDelegate = (EventTriggerManagerDelegate) callable;
        // The candidates are every trigger name the delegate reports.
        completions.addAll(triggerManagerDelegate.listEventTriggers());
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception
    {
        DisableEventTriggerOperation operation = (DisableEventTriggerOperation) definition;

        EventTriggerManagerDelegate triggerDelegate = (EventTriggerManagerDelegate) callable;
        // Existence is checked on the same delegate first, so an unknown name never reaches
        // disableEventTrigger.
        if (triggerDelegate.existsEventTrigger(operation.getTriggerName()))
        {
            triggerDelegate.disableEventTrigger(operation.getTriggerName());
        }
        else
            return new SLResponse("Specified trigger '" + operation.getTriggerName() + "' does not exist.", false);
        // Reached only after disableEventTrigger returns normally. Any exception it throws
        // propagates from invoke instead.
        return new SLResponse("Trigger '" + operation.getTriggerName() + "' has been disabled.");
    }
}
