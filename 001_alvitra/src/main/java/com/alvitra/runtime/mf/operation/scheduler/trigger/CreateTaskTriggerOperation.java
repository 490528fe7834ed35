/*
 * Implements CREATE TASK TRIGGER on top of the shared create/alter base. It names the action, sets
 * up the script clause with true, and supplies a like parameter named SourceName that has a
 * trigger-name completion adviser. Its getTrigger builds a brand-new trigger, which the base
 * doInvoke then fills in from the parsed clauses.
 */
package com.alvitra.runtime.mf.operation.scheduler.trigger;

import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.EventTaskTrigger;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

/**
 * SL operation: creates new task trigger
 */
public class CreateTaskTriggerOperation extends AbstractAlterCreateTriggerOperation
{
    public final static String NAME = "create task trigger";

    /**
     * Operation syntax constructor
     */
    public CreateTaskTriggerOperation()
    {
        super(NAME);

        syntax.setDescription("Creates a new task trigger with the specified parameters.\n" +
                              "This trigger listens Scheduler Events raised by Event Tasks.\n" +
                              "Events can be filtered by their source (several types of source can be specified).");
        syntax.setExamples("create task trigger Test as { sys.query('list threads'); } enable\n" +
                           "create task trigger Test on TestList.Task1 as { sys.query('list nodes'); } enable\n" +
                           "create task trigger Test on TestList.* as { sys.query('list nodes'); } enable\n" +
                           "create task trigger Test job TestJob as { Event mailEvent = events.createMailEvent('event.mail', 'test', 'test', null, 'user@mail.example', null, null); raise event mailEvent } enable");
    }

    /**
     * Sets operation action
     */
    protected void setAction()
    {
        // Uses the one-argument setAction, so the new trigger's name gets no completion adviser,
        // unlike alter, describe, disable and drop.
        setAction("CREATE");
    }

    /**
     * Adds script modifier
     */
    protected void addScriptModifier()
    {
        addScriptModifier(true);
    }

    /**
     * The null filter is the same value that describe passes to this adviser class.
     */
    protected AbstractParameter createLikeParameter()
    {
        return (AbstractParameter)new IdentifierParameter("SourceName").setCompletionAdviser(new TriggerNameCompletionAdviser(null));
    }

    protected EventTaskTrigger getTrigger(Definition definition, MFSession session) throws Exception
    {
        // A new trigger is created on every call, from the session's scheduler and this
        // Definition. The base doInvoke then applies the parsed fields to it.
        return createTrigger(getScheduler(session), definition);
    }
}
