/*
 * Registers the ENABLE EVENT TRIGGER command, which takes one identifier argument. A parsed
 * command becomes an EnableEventTriggerOperation holding the trigger name. At run time, invoke
 * asks the trigger manager whether that name exists before it enables the trigger. Completion
 * suggestions for the argument come from the same manager's trigger list. Both completion and
 * invocation treat the inherited callable as an EventTriggerManagerDelegate.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.EventTriggerManagerDelegate;
import com.alvitra.sef.service.mf.operation.EnableEventTriggerOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;

public class EnableEventTriggerOperationImpl extends AbstractServiceOperation {

    public static final String NAME = "enable event trigger";

    public EnableEventTriggerOperationImpl() {
        createDSLSyntax(NAME);
        // The parameter name "TriggerName" must match the key read back in convertDslToSl, or that
        // lookup would not find the value typed by the user.
        syntax.setAction("ENABLE EVENT TRIGGER").addActionParameter(new IdentifierParameter("TriggerName"));
        syntax.setDescription("If service is running sets autoenable to true and enables a trigger with a given name allowing it to process events.\n" +
                "If service is not running only sets autoenable to true.");
        syntax.addCompletionCommand("list event triggers");
    }

    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new EnableEventTriggerOperation(statement.getParameter("TriggerName").getValue());
    }

    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
        // If the callable does not implement EventTriggerManagerDelegate, this cast throws
        // ClassCastException.
        EventTriggerManagerDelegate triggerManagerDelegate = (EventTriggerManagerDelegate) callable;
        completions.addAll(triggerManagerDelegate.listEventTriggers());
    }

    public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
        EnableEventTriggerOperation operation = (EnableEventTriggerOperation) definition;
        EventTriggerManagerDelegate triggerDelegate = (EventTriggerManagerDelegate) callable;
        // If the manager does not know the name, the enable call is skipped and the response is
        // built with a false flag, so an unknown trigger is reported back rather than passed on.
        if (triggerDelegate.existsEventTrigger(operation.getTriggerName())) {
            triggerDelegate.enableEventTrigger(operation.getTriggerName());
            return new SLResponse("Trigger '" + operation.getTriggerName() + "' has been enabled.");
        } else {
            return new SLResponse("Specified trigger '" + operation.getTriggerName() + "' does not exist.", false);
        }
    }
}
