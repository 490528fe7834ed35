/*
 * Common syntax building, parsing and validation for the template statements. Subclass
 * constructors call createDSLSyntax, then addAction to add the TEMPLATE or TEMPLATES keyword with
 * an optional name, and most call createParametersModifier for the parenthesized type and subtype.
 * convertDslToSl turns the parsed statement into a Definition holding name, type and upper-cased
 * subtype. At execution time, checkNotifyTemplateType validates that pair and makeTemplateName
 * forms the full name that the scheduler stores, keyed by subtype and name.
 */
package com.alvitra.runtime.mf.operation.scheduler.template;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.NotifyTemplateType;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.TemplateType;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.Predicate;
import com.alvitra.slex.lang.modifier.SetModifier;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.value.StatementSetValue;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Base class for the Scheduler Template operations.
 */
abstract class AbstractTemplateOperation extends AbstractSchedulerOperation {

    AbstractTemplateOperation() {
        super(true);
    }

    @Override
    protected void createDSLSyntax(String name) {
        // The template tag is added only after the base call, which the subclass constructors make
        // before they add anything else to syntax.
        super.createDSLSyntax(name);
        syntax.addTag(OperationTag.template);
    }

    /**
     * subject is the keyword after the action. addName false leaves out the Name parameter, as the
     * list statement does, and addAdviser attaches completion of existing template names.
     */
    void addAction(String action, String subject, boolean addName, boolean addAdviser) {
        Modifier templateModifier = new Modifier(subject)
            .setIncludeToDefinition(true)
            .setSyntaxHintSpace();
        if (addName) {
            IdentifierParameter template = new IdentifierParameter("Name");
            if (addAdviser) {
                template.setCompletionAdviser(new TemplateNameCompletionAdviser());
            }
            templateModifier.addParameter(template);
        }

        syntax.setAction(action)
            .setPredicate(new Predicate("SCHEDULER", false))
            .addModifier(templateModifier);
    }

    /**
     * Completion adviser for 'alter/describe/drop scheduler template' operations.
     */
    protected class TemplateNameCompletionAdviser extends AbstractDSLOperation.AbstractCompletionAdviser<RuntimeContext> {

        @Override
        protected List<String> doGetCompletions(String scriptPrefix, MFSession session) {
            Scheduler scheduler = getScheduler(session);
            // Completion offers only NOTIFY templates, each full name passed through
            // ModeratorUtils.extractComponentNameName before it is offered.
            List<String> templates = scheduler.listTemplates(TemplateType.NOTIFY);
            return templates.stream().map(ModeratorUtils::extractComponentNameName).collect(Collectors.toList());
        }
    }

    /**
     * Element 0 is Type, any TemplateType; element 1 is Subtype, a NotifyTemplateType value or
     * NULL. convertDslToSl reads the elements by this position.
     */
    SetModifier createParametersModifier() {
        return new SetModifier("Parameters")
            .addModifier(new Modifier()
                .addParameter(new EnumParameter("Type", TemplateType.class)))
            .addModifier(new Modifier()
                .addParameter(new EnumParameter("Subtype", NotifyTemplateType.class)
                    .addPossibleValue("NULL")));
    }

    /**
     * Converts a DSL statement into an executable SL statement.
     */
    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        StatementSetValue parameters = dslStatement.getSet("Parameters");

        // Both values are upper-cased so input such as "notify" matches the enum constant. An
        // unknown type makes valueOf throw IllegalArgumentException here, while the subtype stays
        // a string that only checkNotifyTemplateType checks.
        return createDefinition(dslStatement.getParameter("Name").getValue(),
            TemplateType.valueOf(parameters.getElement(0).getParameter("Type").getValue().toUpperCase()),
            parameters.getElement(1).getParameter("Subtype").getValue().toUpperCase());
    }

    /**
     * Hook through which convertDslToSl builds every result, so subclasses can return a Definition
     * with extra fields.
     */
    protected Definition createDefinition(String name, TemplateType type, String subtypeName) {
        return new Definition(getName(), name, type, subtypeName);
    }

    /**
     * Only NOTIFY passes; TASK, TASKLIST or any other type throws "not supported yet". For NOTIFY,
     * the subtype must equal a NotifyTemplateType constant name: "TO" passes, and any other string
     * turns valueOf's IllegalArgumentException into an Invalid subtype error.
     */
    static void checkNotifyTemplateType(Definition def) throws Exception {
        if (def.type == TemplateType.NOTIFY) {
            try {
                NotifyTemplateType.valueOf(def.subtypeName);
            } catch (IllegalArgumentException e) {
                throw new Exception("Invalid subtype '" + def.subtypeName + "' for Notify type.");
            }
        } else
            throw new Exception("Type " + def.type + " is not supported yet.");
    }

    /**
     * Builds the name under which the scheduler stores the template; the list statement splits
     * stored names on a dot and takes the subtype from the first piece.
     */
    static String makeTemplateName(String subtypeName, String name) {
        return ModeratorUtils.makeComponentFullName(subtypeName, name);
    }

    /**
     * Parsed form of a template statement, with the subtype kept as an upper-cased string rather
     * than an enum.
     */
    protected static class Definition extends AbstractSLStatement {
        String name;
        TemplateType type;
        String subtypeName;

        Definition(String operationName, String name, TemplateType type, String subtypeName) {
            super(operationName);
            this.name = name;
            this.type = type;
            this.subtypeName = subtypeName;
        }
    }
}
