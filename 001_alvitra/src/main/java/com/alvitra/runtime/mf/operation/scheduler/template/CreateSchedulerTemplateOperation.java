/*
 * Stores a new template body through the scheduler's addTemplate under its type and the full name
 * built from subtype and name; the constructor turns completion of existing names off.
 */
package com.alvitra.runtime.mf.operation.scheduler.template;

import com.alvitra.slex.MFSession;

/**
 * CREATE SCHEDULER TEMPLATE operation.
 */
public class CreateSchedulerTemplateOperation extends AbstractAlterCreateTemplateOperation {

    public static final String NAME = "create scheduler template";

    public CreateSchedulerTemplateOperation() {
        super("CREATE", false);
    }

    @Override
    protected String getDescription() {
        return "Creates a new Scheduler Template with the specified name and parameters.\n";
    }

    @Override
    protected void doInvoke(Definition def, MFSession session) throws Exception {
        getScheduler(session).addTemplate(def.type, makeTemplateName(def.subtypeName, def.name), def.body);
    }
}
