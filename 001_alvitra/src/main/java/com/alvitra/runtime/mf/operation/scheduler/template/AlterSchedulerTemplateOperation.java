/*
 * Replaces the body of an existing template through the scheduler's setTemplate, keyed by type and
 * by the full name built from subtype and name; completion of template names is enabled.
 */
package com.alvitra.runtime.mf.operation.scheduler.template;

import com.alvitra.slex.MFSession;

/**
 * ALTER SCHEDULER TEMPLATE operation.
 */
public class AlterSchedulerTemplateOperation extends AbstractAlterCreateTemplateOperation {

    public static final String NAME = "alter scheduler template";

    public AlterSchedulerTemplateOperation() {
        super("ALTER", true);
    }

    @Override
    protected String getDescription() {
        return "Alters the specified Scheduler Template.\n";
    }

    @Override
    protected void doInvoke(Definition def, MFSession session) throws Exception {
        getScheduler(session).setTemplate(def.type, makeTemplateName(def.subtypeName, def.name), def.body);
    }
}
