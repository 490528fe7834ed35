/*
 * Removes one template after validating its type and subtype and confirming it exists, so dropping
 * an unknown name fails with "Template not found." instead of reaching removeTemplate.
 */
package com.alvitra.runtime.mf.operation.scheduler.template;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.slex.MFSession;

/**
 * DROP SCHEDULER TEMPLATE operation.
 */
public class DropSchedulerTemplateOperation extends AbstractTemplateOperation {

    public static final String NAME = "drop scheduler template";

    public DropSchedulerTemplateOperation() {
        createDSLSyntax(NAME);
        addAction("DROP", "TEMPLATE", true, true);
        syntax.addModifier(createParametersModifier());

        syntax.setDescription("Drops the specified Scheduler Template.");
        syntax.setSyntaxDescription("The parameters in parentheses represent the type and subtype of the template.");
        syntax.setExamples(NAME + " Test (notify, to)\n"
            + NAME + " Test (notify, subject)");
    }

    @Override
    protected SLResponse doInvoke(final SLStatement statement, MFSession session, long timeout) throws Exception {
        Definition def = (Definition)statement;
        checkNotifyTemplateType(def);

        Scheduler scheduler = getScheduler(session);
        String name = makeTemplateName(def.subtypeName, def.name);
        if (!scheduler.existsTemplate(def.type, name))
            throw new Exception("Template not found.");

        // Removal uses the same type and full name that the existence check just confirmed.
        getScheduler(session).removeTemplate(def.type, name);

        return new SLResponse();
    }
}
