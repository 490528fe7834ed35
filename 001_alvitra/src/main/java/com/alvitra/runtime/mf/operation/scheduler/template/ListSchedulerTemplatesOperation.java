/*
 * Lists templates grouped by name, giving one row per template name and type with the subtypes
 * stored under it. Parsing records the optional type and the target node, and doInvoke hands the
 * node to the inherited invoke. invokeLocal builds the rows, calling addTemplates for the chosen
 * type or for NOTIFY, TASK and TASKLIST in turn. addTemplates splits each stored name into subtype
 * and name and collects the subtypes per name in a sorted map, so rows within a type come out in
 * name order.
 */
package com.alvitra.runtime.mf.operation.scheduler.template;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.scheduler.NotifyTemplateType;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.TemplateType;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.EnumParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * LIST SCHEDULER TEMPLATES operation.
 */
public class ListSchedulerTemplatesOperation extends AbstractTemplateOperation {

    public static final String NAME = "list scheduler templates";

    public ListSchedulerTemplatesOperation() {
        createDSLSyntax(NAME);
        // No Name parameter and no completion, with TEMPLATES as the keyword after LIST.
        addAction("LIST", "TEMPLATES", false, false);

        syntax.addModifier(new Modifier("TYPE", false)
            .addParameter(new EnumParameter("Type", TemplateType.class)));
        syntax.addModifier(new AtNodeOrAtDomainModifier(false));

        syntax.setDescription("Shows a list of Scheduler templates in the current node.");
        syntax.setSyntaxDescription(
            "Optional parameters:\n\n" +
            "   type    - Shows a list of Scheduler templates of the specified type.\n" +
            "   at node - Shows a list of Scheduler templates in the specified node.");
    }

    /**
     * Converts a DSL statement into an executable SL statement.
     */
    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        // Without a TYPE clause the type is null, which invokeLocal reads as all three types; a
        // type that matches no constant makes valueOf throw.
        return new Definition(AtNodeOrAtDomainModifier.getValue(dslStatement), 
            dslStatement.existsParameter("Type") ? TemplateType.valueOf(dslStatement.getParameter("Type").getValue().toUpperCase()) : null);
    }

    @Override
    protected SLResponse doInvoke(final SLStatement statement, MFSession session, long timeout) throws Exception {
        return invoke(((Definition)statement).nodeName, statement, session, timeout, false, false);
    }

    @Override
    public SLResponse invokeLocal(FabricNodeReference nodeRef, SLStatement statement, AbstractMFSession session, long timeout) throws Exception {
        Definition def = (Definition)statement;
        // The Templates column holds the list of subtypes found for each name.
        RowSet rowSet = new RowSet(createResultDescriptor("Name", "Type", "Templates"));

        // With no type given, rows come grouped by type in this fixed order: NOTIFY, TASK, then
        // TASKLIST.
        if (def.type == null) {
            addTemplates(TemplateType.NOTIFY, session, rowSet);
            addTemplates(TemplateType.TASK, session, rowSet);
            addTemplates(TemplateType.TASKLIST, session, rowSet);
        } else
            addTemplates(def.type, session, rowSet);

        return new SLResponse(rowSet);
    }

    private void addTemplates(TemplateType type, AbstractMFSession session, RowSet rowSet) {
        Scheduler scheduler = getScheduler(session);

        // TreeMap sorts by template name. Example: stored names TO.Test, SUBJECT.Test and
        // BODY.Alpha give rows Alpha with [BODY], then Test with TO and SUBJECT in the order
        // listTemplates returned them.
        Map<String, List<String>> templates = new TreeMap<>();
        for (String name: scheduler.listTemplates(type))
            addTemplate(name, templates);

        for (Map.Entry<String, List<String>> entry: templates.entrySet())
            addValues(rowSet, entry.getKey(), type.name(), entry.getValue());
    }

    private void addTemplate(String name, Map<String, List<String>> templates) {
        // Expects subtype and name joined by a dot, subtype first; only the first two pieces are
        // read.
        List<String> elements = StringUtils.split(name, ".");
        String subtypeName = elements.get(0);
        String templateName = elements.get(1);

        // The entry is created before the subtype is checked, so a name whose subtype is not
        // recognized still gets a row, with an empty list.
        if (!templates.containsKey(templateName))
            templates.put(templateName, new ArrayList<>());

        List<String> list = templates.get(templateName);
        // Only TO, SUBJECT and BODY are recorded, each as its constant name; any other subtype
        // string adds nothing.
        if (subtypeName.equals(NotifyTemplateType.TO.name()))
            list.add(NotifyTemplateType.TO.name());
        else if (subtypeName.equals(NotifyTemplateType.SUBJECT.name()))
            list.add(NotifyTemplateType.SUBJECT.name());
        else if (subtypeName.equals(NotifyTemplateType.BODY.name()))
            list.add(NotifyTemplateType.BODY.name());
    }

    /**
     * Parsed list statement; a null type means all types.
     */
    private static class Definition extends AbstractSLStatement {
        String nodeName;
        TemplateType type;

        Definition(String nodeName, TemplateType type) {
            super(NAME);
            this.nodeName = nodeName;
            this.type = type;
        }
    }
}
