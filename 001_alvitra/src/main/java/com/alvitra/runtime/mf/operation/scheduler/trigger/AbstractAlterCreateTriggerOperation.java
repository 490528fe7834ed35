/*
 * Provides the shared grammar, parsing and execution for the create and alter task trigger
 * commands. The constructor builds the common clauses and asks subclasses for the action words and
 * the script clause through setAction and addScriptModifier. convertDslToSl copies each supplied
 * clause into a Definition and maps a lone "*" to null. doInvoke asks getTrigger for the trigger
 * to work on, copies every non-null field onto it, sets the script if one was given, and enables
 * the trigger last when ENABLE was present. The Definition is the only state passed from parsing
 * to execution.
 */
package com.alvitra.runtime.mf.operation.scheduler.trigger;

import com.alvitra.runtime.mf.operation.EventScopeModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.enums.DispatchMode;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.EventTaskTrigger;
import com.alvitra.sef.scheduler.TaskType;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

/**
 * Base class for CREATE TASK TRIGGER and ALTER TASK TRIGGER operations
 */
abstract class AbstractAlterCreateTriggerOperation extends AbstractTaskTriggerOperation
{
    /**
     * Constructor
     * @param operationName Operation name
     */
    AbstractAlterCreateTriggerOperation(String operationName)
    {
        // The abstract hooks below run from this superclass constructor, before any subclass
        // constructor body. Their overrides can therefore rely only on constants and inherited
        // state, not on subclass fields.
        createDSLSyntax(operationName);

        setAction();

        syntax.addModifier((AbstractModifier)new Modifier("ON", false).addParameter(new FullTaskNameParameter(TaskType.EVENT, true)));
        // The parameter names "NodeName", "JobName" and "UserName" are the keys convertDslToSl
        // looks up, so a rename must be made in both places.
        syntax.addModifier((AbstractModifier)new Modifier("NODE", false).addParameter(new IdentifierParameter("NodeName")));
        syntax.addModifier((AbstractModifier)new Modifier("JOB", false).addParameter(new IdentifierParameter("JobName")));
        syntax.addModifier((AbstractModifier)new Modifier("USER", false).addParameter(new IdentifierParameter("UserName")));

        // The argument matches the OBSERVABLE default named in the syntax description below.
        syntax.addModifier(new EventScopeModifier(EventScope.OBSERVABLE));

        // Only ASYNC and DIRECT are offered, so the name that reaches DispatchMode.valueOf in
        // convertDslToSl is one of these two constant names.
        syntax.addModifier((AbstractModifier)new Modifier("DISPATCH MODE", false)
              .addParameter(new EnumParameter("DispatchMode")
              .addPossibleValue(DispatchMode.ASYNC.name())
              .addPossibleValue(DispatchMode.DIRECT.name())));

        // Create passes true and alter passes false to the inherited addScriptModifier, so the
        // script clause is set up differently for the two commands.
        addScriptModifier();

        // A bare flag with no parameter: only its presence is checked, so it can switch the
        // trigger on but never off.
        syntax.addModifier(new Modifier("ENABLE", false));

        // getLikeDescription is spliced into the text, so alter, which returns an empty string,
        // drops the like line while create keeps it.
        syntax.setSyntaxDescription("Parameters to specify event sources:\n" +
                                    "\n" +
                                    "   on <ListName>.<TaskName> - Task that raises events listened by the trigger.\n" +
                                    "                              Asterisk can be used instead of <ListName> or <TaskName>:\n" +
                                    "                                 <ListName>.* - Any task within the specified task list.\n" +
                                    "                                 *.<TaskName> - Task with the specified name within any task list.\n" +
                                    "                                 *.*          - Any task list or task (equivalent to a missing parameter).\n" +
                                    "   node <NameName>          - Node that holds a corresponding task list.\n" +
                                    "   job <JobName>            - Job that executed (scheduled) a corresponding task list.\n" +
                                    "   user <UserName>          - User that executed (directly or scheduled) a corresponding task list or task.\n" +
                                    "\n" +
                                    "\n" +
                                    "Optional parameters:\n" +
                                    "\n" +
                                    getLikeDescription() +
                                    "   event scope              - Event scope of the trigger (default is OBSERVABLE).\n" +
                                    "   dispatch mode            - Dispatch mode of the trigger (default is ASYNC).\n" +
                                    "   as                       - RPL script that is performed after receiving a separate event.\n" +
                                    "                              The script has a standard Event Trigger syntax.\n" +
                                    "                              Received event can be accessed in script with 'this.getCurrentEvent()' function.\n" +
                                    "\n" +
                                    "   enable                   - Enables the trigger for events listening.");
    }

    /**
     * Sets the operation action
     */
    protected abstract void setAction();

    /**
     * Add script modifier
     */
    protected abstract void addScriptModifier();

    /**
     * Returns the 'like' clause description
     * @return Like description
     */
    protected String getLikeDescription()
    {
        // Default like text, kept by create. It must end with a newline because it is concatenated
        // directly before the next option line.
        return "   like                     - Creates a new trigger based on the existing trigger.\n";
    }

    /**
     * Every clause is optional. A missing parameter leaves its field null (or false for enabled),
     * and doInvoke reads null as "leave unchanged". For "on TestList.*" the list name becomes
     * "TestList", and the task name "*" is turned into null, so the trigger is not narrowed by
     * task.
     */
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        // Create operation definition
        Definition definition = new Definition(getName(), statement);

        // Process parameters

        if (statement.existsParameter("TaskListName"))
            definition.setListName(statement.getParameter("TaskListName").getValue());

        if (statement.existsParameter("TaskName"))
            definition.setTaskName(statement.getParameter("TaskName").getValue());

        if (statement.existsParameter("NodeName"))
           definition.setNodeName(statement.getParameter("NodeName").getValue());

        if (statement.existsParameter("JobName"))
            definition.setJobName(statement.getParameter("JobName").getValue());

        if (statement.existsParameter("UserName"))
            definition.setUserName(statement.getParameter("UserName").getValue());

        // Event scope is read through EventScopeModifier against this syntax rather than by a
        // parameter name.
        if (EventScopeModifier.hasValue(syntax, statement))
            definition.setEventScope(EventScopeModifier.getValue(syntax, statement));

        if (statement.existsParameter("DispatchMode"))
            definition.setDispatchMode(DispatchMode.valueOf(statement.getParameter("DispatchMode").getValue()));

        if (statement.existsModifier("ENABLE"))
            definition.setEnabled(true);

        return definition;
    }

    protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception
    {
        // Get definition and task trigger object
        Definition definition = (Definition)statement;
        // getTrigger decides between create and alter. Create builds a new trigger from the
        // scheduler, and alter looks up the one named in the statement. The rest of this method
        // treats both cases the same way.
        EventTaskTrigger trigger = getTrigger(definition, session);

        // Setting additional properties

        if (definition.listName != null)
            trigger.setListName(definition.listName);

        // Each field is copied only when it is non-null, so on alter an omitted clause keeps the
        // trigger's current value. Because the setters also map "*" to null, a "*" likewise leaves
        // the current value in place rather than clearing it.
        if (definition.taskName != null)
            trigger.setTaskName(definition.taskName);

        if (definition.nodeName != null)
            trigger.setNodeName(definition.nodeName);

        if (definition.jobName != null)
            trigger.setJobName(definition.jobName);

        if (definition.userName != null)
            trigger.setUserName(definition.userName);

        if (definition.eventScope != null)
            trigger.setEventScope(definition.eventScope);

        // Dispatch mode follows the same rule: it is only set when the command named one.
        if (definition.dispatchMode != null)
            trigger.setDispatchMode(definition.dispatchMode);

        // Set script if specified
        setScript(trigger, definition.statement);

        // Enable trigger if specified
        if (definition.enabled)
            trigger.enable();

        // Any requested enabling has already happened, after all properties and the script were
        // set, so the trigger is switched on only once it is fully configured.
        return new SLResponse();
    }

    /**
     * Returns existing or creates new task trigger object before setting properties
     * @param definition Operation definition
     * @param session    Client session
     * @return Task trigger object
     * @throws Exception Operation error occurred
     */
    protected abstract EventTaskTrigger getTrigger(Definition definition, MFSession session) throws Exception;

    /**
     * Sets trigger name
     * @param trigger    Trigger object
     * @param definition Operation definition
     * @throws Exception Operation error occurred
     */
    protected void setName(EventTaskTrigger trigger, Definition definition) throws Exception
    {
    }

    /**
     * Parsed form of the command. Every filter field is nullable, with null meaning no value was
     * supplied, and enabled defaults to false.
     */
    protected static class Definition extends AbstractSchedulerOperation.Definition
    {
        private String jobName;
        private String listName;
        private String taskName;
        private String nodeName;
        private String userName;
        private EventScope eventScope;
        private DispatchMode dispatchMode;
        private boolean enabled;

        Definition(String operationName, DSLStatement statement)
        {
            super(operationName, statement);
        }

        void setListName(String listName)
        {
            // All five filter setters route through processAsterisk, so the wildcard itself never
            // reaches the trigger object.
            this.listName = processAsterisk(listName);
        }

        void setTaskName(String taskName)
        {
            this.taskName = processAsterisk(taskName);
        }

        void setNodeName(String nodeName)
        {
            this.nodeName = processAsterisk(nodeName);
        }

        void setJobName(String jobName)
        {
            this.jobName = processAsterisk(jobName);
        }

        void setUserName(String userName)
        {
            this.userName = processAsterisk(userName);
        }

        /**
         * Only the exact string "*" becomes null; a partial pattern such as "Task*" is kept as
         * given. The value must be non-null, which holds because convertDslToSl calls the setters
         * only when the parameter exists.
         */
        private String processAsterisk(String value)
        {
            return value.equals("*") ? null : value;
        }

        void setEventScope(EventScope eventScope)
        {
            this.eventScope = eventScope;
        }

        void setDispatchMode(DispatchMode dispatchMode)
        {
            this.dispatchMode = dispatchMode;
        }

        /**
         * Only ever called with true in this file, so a Definition can request enabling but not
         * disabling.
         */
        void setEnabled(boolean enabled)
        {
            this.enabled = enabled;
        }
    }
}
