/*
 * Defines the scheduler command that adds an Event Task to a Task List. It is a thin subclass of
 * the generic add-task operation, typed to EventTask. The constructor hands the base class the
 * command name and TaskType.EVENT. The other overrides supply help text, the task-window wording
 * and the creation step, which routes to the inherited addEventTask. Both extension hooks, for
 * extra modifiers and for post-creation settings, are left empty, so this class adds no options or
 * settings of its own.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.EventTask;
import com.alvitra.sef.scheduler.SchedulerException;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskType;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * Parameterised by EventTask, which is why addTask returns an EventTask and setOtherParameters
 * receives one rather than a general task type.
 */
public class AddEventTaskToListOperation extends AbstractAddTaskOperation<EventTask> {
    public static final String NAME = "add event task";

    /**
     * The base class receives both the command name and the task type. Fixing the type to EVENT
     * here decides which kind of task this command describes, and addTask below creates tasks of
     * that kind.
     */
    public AddEventTaskToListOperation() {
        super(NAME, TaskType.EVENT);
    }

    /**
     * Empty body: this command registers no extra modifiers of its own. The Exception Task
     * command, by contrast, adds script and encrypt modifiers.
     */
    @Override
    protected void addOtherModifiers() {
    }

    /**
     * Long help text for the command description. It uses <b> markers for section titles and
     * explicit \n line breaks, so edits must keep the newlines and the trailing blank line. Its
     * statements about waiting agree with getTaskWindowDescription below: a window of 0 means the
     * task does not wait.
     */
    @Override
    protected String doGetDescription() {
        return  "Adds a new Event Task to a specified Task List. The Task List must be in a disabled state.\n" +
                "\n" +
                "An Event Task functions like a conditional event producer that raises a Scheduler Event using\n" +
                "the Event Id <b>[event.Scheduler]</b>. This event is OBSERVABLE, GLOBAL or CLUSTERED depending\n" +
                "on the specified EVENT SCOPE and visible to Components, Collections, Services or Actors in the\n" +
                "event fabric. It may be processed by Actors and Event Consumers across nodes or machines.\n" +
                "\n" +
                "In an RPL block of a Trigger or Actor the event is accessible using this.getCurrentEvent() and\n" +
                "will contain basic information about what Task List and Node the Action Task belongs to.\n" +
                "The event also contains useful information about iteration, step and dependency of a task and will\n" +
                "contain tags, properties or MetaSet that may have been added to the Task at definition time.\n" +
                "\n" +
                "Scheduler Events are just like any other standard Event and may be filtered using SELECTOR\n" +
                "syntax based on their source, category, tags or properties. Multiple consumers can process\n" +
                "the same Scheduler Event, allowing for complex load sharing, partitioning and distribution\n" +
                "between cooperating participants.\n" +
                "\n" +
                "<b>Event Task Window</b>\n" +
                "\n" +
                "Tasks may be given an execution window. If a task does not complete within the specified\n" +
                "period, the task is marked EXPIRED and the next task in the list can be triggered. An Event Task\n" +
                "does not have any associate logic as it simply Raises an Event. However execution flow may\n" +
                "still be controlled by delegating timed execution to an external mechanism or piece of logic.\n" +
                "\n" +
                "Event Tasks that have an Expiration Window raise a Request. The Request will need to be\n" +
                "Acknowledged using the Execution ID of the Task List instance. TaskLists and Jobs can only\n" +
                "be in serial wait-state, meaning the entire process is halted. Acknowledging a Task List will\n" +
                "tell the current Step (Task) to exit the wait state. Hence you can have Task Lists and Jobs\n" +
                "with several Event Tasks that interrupt execution waiting for external Acknowledgement.\n" +
                "See the following section for how to Acknowledge Event Tasks and move the logic along in\n" +
                "a Task List.  \n" +
                "\n" +
                "<b>Acknowledging Tasks in a WAITING State</b>\n" +
                "\n" +
                "When an Event Task with a Task List execution window is defined, a Scheduler Event is raised\n" +
                "as a Request. A dynamic Reply ID is created on-the-fly and added into the Event ReplyTo field.\n" +
                "The Task List then waits for a response on the Reply ID for a specified amount of time.\n" +
                "\n" +
                "An event consumer (such as an Actor, Event Queue or Client Application) can then receive the\n" +
                "event, do some work and Raise an Acknowledge Event on the Event Id in the Scheduler Event's \n" +
                "ReplyTo property. A more detailed explanation is provided below.\n" +
                "\n" +
                "Raising a response may be accomplished by using RPL, API calls or simply by constructing\n" +
                "and raising an acknowledgment event on the dynamic reply Event Id. After a Task Window\n" +
                "expires the internal listener of the response is destroyed and the dynamic Event Id is lost.\n" +
                "It is not possible to complete an Expired Task using an Acknowledge Event method.\n" +
                "\n" +
                "To respond users can create an Acknowledgement Event in Functions, Triggers or Actors.\n" +
                "They can also use the SLANG command RAISE ACKNOWLEDGEMENT to send the response.\n" +
                "When a Request Event is created the response ID name is placed into the ReplyTo property.\n" +
                "This is the Acknowledgement Event Id that should be used when creating or raising events.\n" +
                "\n" +
                "If your event flow performs external work and then acknowledges the waiting Event Task,\n" +
                "it should use the Acknowledgement Reply ID in the initial event’s ReplyTo property. That\n" +
                "means the ID or a reference to it has to be passed to every external, logic step so its available\n" +
                "at the end of a flow, to acknowledge.\n" +
                "\n" +
                "The Acknowledgement Reply ID has the format e.reply.<Task List Execution ID> and users\n" +
                "can look up the Execution ID using SLANG commands like DESCRIBE TASK LIST EXEC.\n" +
                "\n" +
                "There are many ways to do this in the Event Fabric and Dataspace infrastructure. Some\n" +
                "examples are also provided for users to test.\n" +
                "\n" +
                "While an Event Task is in a wait-state, waiting for the timer to expire, it will show up as a\n" +
                "WAITING task and the Task List will also show status as WAITING. This is in fact the real\n" +
                "purpose of an Expiring Event Task. If Expiration Window is 0, the Event task will not wait.\n" +
                "\n" +
                "<b>Resume On</b>\n" +
                "\n" +
                "See Action Task for a complete description of this feature.\n" +
                "\n" +
                "<b>Weight</b>\n" +
                "\n" +
                "Tasks in a Task List are organized by ordinal value (sequence). Their order is shown using\n" +
                "DESCRIBE TASK LIST and may be changed using the ALTER TASK LIST command.\n" +
                "\n" +
                "For detailed information on Task Position, Task Windows and Weight see the ADD ACTION TASK\n" +
                "command and associate documentation.\n" +
                "\n" +
                "<b>Event Scope</b>\n" +
                "\n" +
                "Specifies the scope of the Scheduler Event. OBSERVABLE events may only be seen by the node\n" +
                "that is running the Task List, whereas GLOBAL will be visible to all nodes and components in\n" +
                "the SYSPLEX. CLUSTER is not directly supported at this time. It's intention is to make the\n" +
                "events visible to groups of peer nodes.\n" +
                "\n";
    }

    /**
     * Builds the three-line help entry for the task window option. The indent is inserted after
     * the option name and again in each continuation line, so the columns stay aligned for any
     * indent. With indent "", the first line's text starts after "   task window - " at column 17.
     * Each continuation line has 14 spaces plus 3 more, which also reaches column 17.
     */
    @Override
    protected String getTaskWindowDescription(String indent) {
        return "   task window" + indent + " - Time period that the Task will wait for an acknowledgement on the Scheduler Event.\n" +
               "              " + indent + "   Negative value means that the Task will wait for an acknowledgement without a time limit.\n" +
               "              " + indent + "   Zero value means that the Task will not wait for an acknowledgement.\n";
    }

    /**
     * No examples specific to Event Tasks are supplied; the method returns an empty string rather
     * than null.
     */
    @Override
    protected String getSpecificExamples() {
        return "";
    }

    /**
     * Creation step: delegates to the inherited addEventTask with the target Task List, the parsed
     * statement and the session. Any SchedulerException propagates to the caller.
     */
    @Override
    protected EventTask addTask(TaskList taskList, DSLStatement statement, MFSession session) throws SchedulerException {
        return addEventTask(taskList, statement, session);
    }

    /**
     * Empty: no further settings are copied from the definition onto the new Event Task. The
     * Exception Task command uses this hook to set its script and encryption flag.
     */
    @Override
    protected void setOtherParameters(EventTask task, AbstractSchedulerOperation.Definition definition) throws Exception {
    }
}
