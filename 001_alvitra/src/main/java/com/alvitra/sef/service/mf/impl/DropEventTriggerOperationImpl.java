/*
 * Implements DROP EVENT TRIGGER. The constructor declares a single TriggerName parameter, and
 * convertDslToSl wraps it in a DropEventTriggerOperation. invoke removes the trigger through the
 * inherited callable, cast to EventTriggerManagerDelegate. Completion offers all trigger names
 * from the same delegate.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.EventTriggerManagerDelegate;
import com.alvitra.sef.service.mf.operation.DropEventTriggerOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;

/**
 * DROP EVENT TRIGGER operation.
 */
public class DropEventTriggerOperationImpl extends AbstractServiceOperation
{
    /**
     * Operation name.
     */
    public static final String NAME = "drop event trigger";

    public DropEventTriggerOperationImpl()
    {
        createDSLSyntax(NAME);
        syntax.setAction("DROP EVENT TRIGGER")
                .addActionParameter(new IdentifierParameter("TriggerName"));
        syntax.setDescription("Drops event trigger.");

        syntax.addCompletionCommand("list event triggers");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        // The identifier is passed through as typed, without an existence check.
        return new DropEventTriggerOperation(statement.getParameter("TriggerName").getValue());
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
        DropEventTriggerOperation operation = (DropEventTriggerOperation) definition;
        EventTriggerManagerDelegate triggerManagerDelegate = (EventTriggerManagerDelegate) callable;
        // Unlike DISABLE and DESCRIBE, no existence check comes before this call, so the handling
        // of an unknown name is left to removeEventTrigger.
        triggerManagerDelegate.removeEventTrigger(operation.getTriggerName());
        // This success message is returned whenever removeEventTrigger does not throw.
        return new SLResponse("Event trigger '" + operation.getTriggerName() + "' was dropped.");
    }
}
