package com.alvitra.runtime.mf.operation.scheduler;

import com.alvitra.omf.serializer.TextSerializer;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.JobState;
import com.alvitra.sef.scheduler.ScheduledJob;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.SchedulerObject;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Updates the specified job or task list using the serialized object (in JSON format by default).
 */
public class UpdateSchedulerSetOperation extends AbstractSchedulerOperation
{
    public static final String NAME = "update scheduler set";

    /**
     * Offers completions for the Name parameter: only disabled Jobs or Task Lists are suggested,
     * since those are the objects this operation is meant to update.
     */
    protected class CompletionAdviser extends AbstractCompletionAdviser<RuntimeContext>
    {
        @Override
        protected  List<String> doGetCompletions(String processedScript, MFSession session)
        {
            // Completion depends on the last keyword typed, matched case-insensitively after
            // trimming, so "update scheduler set JOB " suggests Job names.
            String script = processedScript.trim().toLowerCase();
            if (script.endsWith("job"))
                return callable.getScheduler().getJobs().stream()
                        .filter(this::matchesState)
                        .map(NamedObject::getName)
                        .collect(Collectors.toList());
            else if (script.endsWith("tasklist"))
                return callable.getScheduler().getTaskLists().stream()
                        .filter(this::matchesState)
                        .map(TaskList::getName)
                        .collect(Collectors.toList());
            else
                return null;
        }

        /**
         * Indicates whether a specified Job has a proper state.
         *
         * @param job The Job.
         * @return Specified Job has a proper state.
         */
        protected boolean matchesState(ScheduledJob job)
        {
            // Only disabled Jobs are offered, so completion never proposes a Job in any other
            // state.
            return job.getState() == JobState.DISABLED;
        }

        /**
         * Indicates whether a specified Task List has a proper state.
         *
         * @param taskList The Task List.
         * @return Specified Task List has a proper state.
         */
        protected boolean matchesState(TaskList taskList)
        {
            return taskList.getState() == TaskListState.DISABLED;
        }
    }

    /**
     * Creates the instance.
     */
    public UpdateSchedulerSetOperation()
    {
        createDSLSyntax(NAME);
        syntax.setAction("UPDATE SCHEDULER SET");

        // The command reads as JOB or TASKLIST, a name, "=", and then the serialized object, which
        // runs to the end of the command so it may contain spaces and punctuation.
        syntax.addModifier(new CompoundModifier().setSyntaxHintSpace()
                .addModifier(new ChoiceModifier().addPossibleValues("JOB", "TASKLIST"))
                .addParameter(new IdentifierParameter("Name").setCompletionAdviser(new CompletionAdviser()))
                .addModifier(new Modifier("="))
                .addParameter(new ExpressionParameter("SerializedObject").setEndDelimiterToCommandEnd()));

        syntax.setDescription("Updates the specified Job or Task List using the serialized object (in JSON format by default).");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        return new Definition(statement);
    }

    @Override
    public SLResponse doInvoke(SLStatement statement, MFSession session, long responseTimeoutInMillis) throws Exception
    {
        // A Definition built from a Scheduler Object carries no DSL statement, so the object path
        // must be checked before the statement is read.
        Definition definition = (Definition)statement;
        Scheduler scheduler = getScheduler(session);
        if (definition.object != null)
        {
            String name = definition.object.getName();
            // The concrete type of the object, not a keyword, decides whether the Job or the Task
            // List path is taken.
            if (definition.object instanceof ScheduledJob)
                updateJob(scheduler, name, (ScheduledJob)definition.object);
            else if (definition.object instanceof TaskList)
                updateTaskList(scheduler, name, (TaskList)definition.object);
            else
                throw new Exception("Wrong object!");
	    }
        else
        {
            // When parsed from text, the JOB or TASKLIST keyword picks both the lookup and the
            // cast of the deserialized object; a deserialized object of the other type fails the
            // cast.
            String name = definition.statement.getParameter("Name").getValue();

            // If neither keyword is present, nothing is updated and an empty response is still
            // returned.
            if (definition.statement.existsModifier("JOB"))
                updateJob(scheduler, name, (ScheduledJob)getSerializer(definition).deserialize(definition.statement.getParameter("SerializedObject").getValue()));
            else if (definition.statement.existsModifier("TASKLIST"))
                updateTaskList(scheduler, name, (TaskList)getSerializer(definition).deserialize(definition.statement.getParameter("SerializedObject").getValue()));
        }

	    return new SLResponse();
    }

    /**
     * Updates the Job with a specified name using the specified Job object.
     *
     * @param scheduler The Scheduler Service.
     * @param name The name of updated Job.
     * @param job The Job object.
     * @throws Exception Cannot update the Job.
     */
    private void updateJob(Scheduler scheduler, String name, ScheduledJob job) throws Exception
    {
        // The existing Job is looked up by the name in the command, but the update applies the
        // deserialized object; the OID check ties the two together.
        checkObject(scheduler.getJob(name), job, "Job");
        scheduler.updateJob(job);
    }

    /**
     * Updates the Task List with a specified name using the specified Task List object.
     *
     * @param scheduler The Scheduler Service.
     * @param name The name of updated Task List.
     * @param taskList The Task List object.
     * @throws Exception Cannot update the Task List.
     */
    private void updateTaskList(Scheduler scheduler, String name, TaskList taskList) throws Exception
    {
        // Same rule as for Jobs: the named Task List must exist and share the OID of the new
        // object.
        checkObject(scheduler.getTaskList(name), taskList, "Task list");
        scheduler.updateTaskList(taskList);
    }

    /**
     * Checks whether two Scheduler Objects are the same object.
     * <p>
     * Two objects are the same object if and only if they have the same unique identifiers.
     *
     * @param oldObject One object.
     * @param newObject Another object.
     * @param objectType The type of objects.
     * @throws Exception Cannot find <code>oldObject</code> or Objects are not the same objects.
     */
    private void checkObject(SchedulerObject oldObject, SchedulerObject newObject, String objectType) throws Exception
    {
        // A missing target is reported before the identifiers are compared, so oldObject is never
        // dereferenced when null.
        if (oldObject == null)
            throw new Exception(objectType + " not found.");

        // Names alone are not enough: this rejects a serialized object whose OID differs from that
        // of the object found by name, even if the names match.
        if (!oldObject.getOID().equals(newObject.getOID()))
            throw new Exception("Object unique identifiers not match.");
    }

    /**
     * Gets the specific serializer depending on the current format option.
     *
     * @param operation The operation definition.
     * @return The specific serializer.
     */
    private TextSerializer getSerializer(Definition operation)
    {
        // JSON is used unless the statement carries the XML modifier.
        return operation.statement.existsModifier("XML")
                ? callable.getXSerializer()
                : callable.getJSONSerializer();
    }

    /**
     * The operation definition.
     */
    public static class Definition extends AbstractSchedulerOperation.Definition
    {
        /**
         * The Scheduler Object.
         */
        private SchedulerObject object;

        /**
         * Creates the operation definition with the specified Scheduler Object.
         *
         * @param object The Scheduler Object.
         */
        public Definition (SchedulerObject object)
        {
            // No DSL statement is kept, so doInvoke takes the object branch and never reads the
            // statement.
            super(NAME, null);
            this.object = object;
        }

        /**
         * Constructor for parsing purposes.
         *
         * @param statement The DSL statement.
         */
        Definition(DSLStatement statement)
        {
            super(NAME, statement);
        }
    }
}
