/*
 * Shared setup and execution for the statements that write a template body. The constructor builds
 * the syntax from the action word: a template name, then a parenthesized set of type, subtype and
 * quoted body. Parsing reuses the base conversion for name, type and subtype, which calls
 * createDefinition. The override here makes that call return a Definition with a body slot, which
 * is filled afterwards from the set's third element. Execution validates the type and subtype
 * pair, hands the Definition to the subclass's doInvoke and returns an empty response.
 */
package com.alvitra.runtime.mf.operation.scheduler.template;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.TemplateType;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.StringParameter;

/**
 * Base class for the ALTER SCHEDULER TEMPLATE and CREATE SCHEDULER TEMPLATE
 * operations.
 */
abstract class AbstractAlterCreateTemplateOperation extends AbstractTemplateOperation {

    /**
     * Creates an operation.
     */
    protected AbstractAlterCreateTemplateOperation(String action, boolean addAdviser) {
        // Lower-casing the action gives the operation name, so "ALTER" yields "alter scheduler
        // template".
        createDSLSyntax(action.toLowerCase() + " scheduler template");
        addAction(action, "TEMPLATE", true, addAdviser);
        // Appends a third element to the Type and Subtype set; convertDslToSl reads it at index 2
        // as the template body.
        syntax.addModifier(createParametersModifier()
            .addModifier(new Modifier().addParameter(new StringParameter("Template"))));

        // getDescription is called from this constructor, before any subclass constructor body
        // runs, so implementations must not rely on subclass fields; both shown implementations
        // return string literals.
        syntax.setDescription(getDescription()
            + "Templates are used to configure various features in Scheduler (e.g. Notification Email etc).");
        syntax.setSyntaxDescription("The parameters in parentheses represent the type, subtype and body of the template.\n"
            + "The template name must be unique for the combination of the type and its subtype.\n"
            + "The types can be following:\n\n"
            + "   notify   - Configures Scheduler Notification Email feature.\n"
            + "              This type has the following subtypes that configure various parts of an email send by the feature:\n"
            + "                 to      - List of recipients (addresses) of the email. They must be separated by semicolon.\n"
            + "                 subject - Subject of the email.\n"
            + "                 body    - Body of the email.\n"
            + "   task     - Not supported yet. This type has 'null' subtype.\n"
            + "   tasklist - Not supported yet. This type has 'null' subtype.\n\n"
            + "Template may include the standard macro substitutions (like global variables etc).\n"
            + "It may also include special macro substitutions for a particular type.\n\n"
            + "The following special macro substitutions are supported for Notify type:\n\n"
            + "   @fullAdvisory - Scheduler Advisory that causes an email sending (serialized in JSON format).\n"
            + "   @advisoryType - Type of Scheduler Advisory that causes an email sending.\n"
            + "   @nodeName     - Name of Node the email is sent from.\n"
            + "   @jobName      - Name of Job associated with the email.\n"
            + "   @listName     - Name of Task List associated with the email.\n"
            + "   @taskName     - Name of Task associated with the email.");
        syntax.setExamples(getName() + " Test (notify, to, 'user1@mail.example;user2@mail.example')\n"
            + getName() + " Test (notify, subject, '[@advisoryType] [JOB:@jobName] AlviTra Scheduler Status')");
    }

    /**
     * Returns a description of the operation.
     */
    protected abstract String getDescription();

    /**
     * Converts a DSL statement into an executable SL statement.
     */
    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        // The cast holds because the base conversion builds its result through createDefinition,
        // which is overridden below to return this class's Definition.
        Definition def = (Definition)super.convertDslToSl(dslStatement);
        // Index 2 is the Template element appended in the constructor; indices 0 and 1 hold type
        // and subtype.
        def.body = dslStatement.getSet("Parameters").getElement(2).getParameter("Template").getValue();
        return def;
    }

    @Override
    protected Definition createDefinition(String name, TemplateType type, String subtype) {
        return new Definition(getName(), name, type, subtype);
    }

    /**
     * Executes the statement.
     */
    @Override
    protected SLResponse doInvoke(final SLStatement statement, MFSession session, long timeout) throws Exception {
        Definition def = (Definition)statement;
        // Rejects any type other than NOTIFY, and any subtype that is not a NotifyTemplateType
        // name, before the scheduler is reached.
        checkNotifyTemplateType(def);
        doInvoke(def, session);
        return new SLResponse();
    }

    protected abstract void doInvoke(Definition def, MFSession session) throws Exception;

    /**
     * Adds the template body to the name, type and subtype of the base statement; body stays null
     * until convertDslToSl sets it.
     */
    static class Definition extends AbstractTemplateOperation.Definition {
        String body;

        Definition(String operationName, String name, TemplateType type, String subtypeName) {
            super(operationName, name, type, subtypeName);
        }
    }
}
