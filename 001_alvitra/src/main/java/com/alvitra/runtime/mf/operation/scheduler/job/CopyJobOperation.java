/*
 * Implements COPY JOB, which copies a job, and optionally its task list, to a node or to every
 * node of the domain. convertDslToSl captures the target, the optional new names and the WITH
 * TASKLIST and ENABLE flags in a Definition. doInvoke looks up the source job and its list on the
 * local scheduler, stores them in that Definition and dispatches it through invoke. invokeLocal
 * then recreates them on a scheduler under the new or the original names.
 */
package com.alvitra.runtime.mf.operation.scheduler.job;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.JobState;
import com.alvitra.sef.scheduler.ScheduledJob;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

/**
 * COPY JOB operation implementation.
 */
public class CopyJobOperation extends AbstractJobOperation {
    /**
     * Operation name.
     */
    public static final String NAME = "copy job";

    /**
     * Default constructor.
     */
    public CopyJobOperation() {
        createDSLSyntax(NAME);
        // Name completion is offered for enabled, disabled and finished jobs.
        setAction("COPY", JobState.ENABLED, JobState.DISABLED, JobState.FINISHED);
        syntax
            .addModifier(new AtNodeOrAtDomainModifier()
                .setRequired(true)
                .setSyntaxHintSpace()
            )
        ;
        addNameModifier();
        // NewListName is optional, so 'with tasklist' alone keeps the source list's name.
        syntax
            .addModifier(new Modifier("WITH TASKLIST", false)
                .addParameter(new IdentifierParameter("NewListName").setRequired(false))
            )
        ;
        addEnableModifier();
        syntax.setDescription("Copies the specified Job to other nodes.");
        syntax.setSyntaxDescription(
            "Parameters:" + "\n" + "\n" +
            "   at node        - Copies the specified Job to the specified node." + "\n" +
            "   at domain      - Copies the specified Job to all nodes of Sysplex." + "\n" + "\n" +
            "Optional parameters:" + "\n" + "\n" +
            "   name           - New name of the Job." + "\n" +
            "   with tasklist  - Copies the specified Job with its Task List if exists." + "\n" +
            "      NewListName - New name of the Task List." + "\n" +
            "   enable         - Enables the Job (and its Task List if exists) after copying."
        );
        syntax.setExamples(
            "copy job TestJob at node TestNode" + "\n" +
            "copy job TestJob at domain"
        );
    }

    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // An absent NewName or NewListName becomes null, which invokeLocal reads as keeping the
        // source name.
        return new Definition(
            statement,
            AtNodeOrAtDomainModifier.getValue(statement),
            statement.existsParameter("NewName") ?
                ((String)statement.getParameter("NewName").getValue()) :
                null,
            statement.existsModifier("WITH TASKLIST"),
            statement.existsParameter("NewListName") ?
                ((String)statement.getParameter("NewListName").getValue()) :
                null,
            statement.existsModifier("ENABLE")
        );
    }

    protected SLResponse doInvoke(SLStatement statement, MFSession session,
        long timeout) throws Exception {
        Definition definition = (Definition)statement;
        // The source job and list are resolved once and kept on the Definition, and invokeLocal
        // reads them from there. A Definition that already carries a job therefore skips the
        // lookup.
        if (definition.job == null) {
            Scheduler scheduler = getScheduler(session);
            definition.job = (ScheduledJob)lookupJob(scheduler, definition.statement);
            // The list is fetched only when WITH TASKLIST was given and the job has a list.
            // Otherwise taskList stays null and no list is created.
            if (definition.withTaskList && definition.job.getTaskList() != null) {
                definition.taskList = lookupTaskList(scheduler, definition.job.getTaskListName());
            }
        }
        return invoke(definition.nodeName, statement, session, timeout, true, false);
    }

    public SLResponse invokeLocal(FabricNodeReference node,
        SLStatement statement, AbstractMFSession session, long timeout)
        throws Exception {
        Definition definition = (Definition)statement;
        Scheduler scheduler = getScheduler(session);
        // For example, 'copy job TestJob at node N name TJ2' creates TJ2, while leaving out name
        // reuses TestJob.
        String jobName = (definition.newJobName != null) ?
            definition.newJobName : definition.job.getName();
        // Both name checks run before anything is created, so a clashing job or list name aborts
        // without making changes.
        if (scheduler.existsJob(jobName)) {
            throw new Exception("Job '" + jobName + "' already exists.");
        }
        TaskList taskList = null;
        if (definition.taskList != null) {
            String listName = (definition.newListName != null) ?
                definition.newListName : definition.taskList.getName();
            if (scheduler.existsTaskList(listName)) {
                throw new Exception("Task list '" + listName + "' already exists.");
            }
            // The list is created, and optionally enabled, before the job so that it can be linked
            // by name right after createJob.
            taskList = scheduler.createTaskList(listName, definition.taskList);
            if (definition.enable) {
                scheduler.enableTaskList(listName);
            }
        }
        scheduler.createJob(jobName, definition.job);
        if (taskList != null) {
            scheduler.setJobTaskList(jobName, taskList.getName());
        }
        // ENABLE applies to both the copied list and the job.
        if (definition.enable) {
            scheduler.enableJob(jobName);
        }
        return new SLResponse();
    }

    static class Definition extends AbstractSchedulerOperation.Definition {
        private String nodeName;
        private String newJobName;
        private boolean withTaskList;
        private String newListName;
        private boolean enable;
        /**
         * job and taskList are not set by the constructor; doInvoke fills them before dispatch.
         */
        private ScheduledJob job;
        private TaskList taskList;

        Definition(DSLStatement statement, String nodeName, String newJobName,
            boolean withTaskList, String newListName, boolean enable) {
            super(NAME, statement);
            this.nodeName = nodeName;
            this.newJobName = newJobName;
            this.withTaskList = withTaskList;
            this.newListName = newListName;
            this.enable = enable;
        }
    }
}
