/*
 * Returns the body of one template as a single-column row set. The type and subtype are validated
 * first; then the full name is built and looked up, and the template is read only if it exists.
 */
package com.alvitra.runtime.mf.operation.scheduler.template;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.slex.MFSession;

/**
 * DESCRIBE SCHEDULER TEMPLATE operation.
 */
public class DescribeSchedulerTemplateOperation extends AbstractTemplateOperation {

    public static final String NAME = "describe scheduler template";

    public DescribeSchedulerTemplateOperation() {
        createDSLSyntax(NAME);
        addAction("DESCRIBE", "TEMPLATE", true, true);
        syntax.addModifier(createParametersModifier());

        syntax.setDescription("Shows information about the specified Scheduler Template.");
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
        // The existence check gives a plain "Template not found." error before getTemplate is ever
        // called.
        if (!scheduler.existsTemplate(def.type, name))
            throw new Exception("Template not found.");

        // One column named Template, filled with the value getTemplate returns for the full name.
        RowSet rowSet = new RowSet(createResultDescriptor("Template"));
        addValues(rowSet, scheduler.getTemplate(def.type, name));

        return new SLResponse(rowSet);
    }

    private static RowMetaData createResultDescriptor() {
        RowMetaData rmd = new RowMetaData();
        addColumn(rmd, "Template");
        return rmd;
    }
}
