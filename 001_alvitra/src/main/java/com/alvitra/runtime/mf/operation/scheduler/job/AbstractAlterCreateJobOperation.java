/*
 * Shared base for the commands that create or alter a scheduled Job of one fixed Job type.
 * Subclasses build their syntax by calling the add and create helpers here, and reuse the
 * help-text builders, which change their wording and column padding when the type is repeating.
 * When the command runs, doInvoke takes the Job from the subclass's getJob, and setParameters
 * applies the parsed statement to it in a fixed order of hooks. It ends with one
 * scheduler.updateJob call. Hooks with empty bodies do nothing unless a subclass overrides them,
 * so each subclass decides which clauses take effect.
 */
package com.alvitra.runtime.mf.operation.scheduler.job;

import com.alvitra.lib.utils.TimeWindow;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.DayOfWeek;
import com.alvitra.sef.scheduler.JobState;
import com.alvitra.sef.scheduler.JobType;
import com.alvitra.sef.scheduler.NotifyLevel;
import com.alvitra.sef.scheduler.RepeatingJob;
import com.alvitra.sef.scheduler.ScheduledJob;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.DateParameter;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.NumericParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.value.StatementSetValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Implements the Create Job/Alter Job operations.
 */
abstract class AbstractAlterCreateJobOperation extends AbstractJobOperation
{
    /**
     * The type of scheduled Job created by the operation.
     */
    protected JobType jobType;

    /**
     * Creates the operation.
     *
     * @param jobType The type of scheduled Job created by the operation.
     */
    protected AbstractAlterCreateJobOperation(JobType jobType)
    {
        // Kept for the object's lifetime; isRepeatingJob and the typed completion adviser read it.
        this.jobType = jobType;
    }

    protected String createSyntaxDescription()
    {
        // Eleven spaces of padding keep the dashes lined up for repeating Jobs, whose longest
        // label is longer: "description" (11 chars) plus 11 spaces plus a space puts the dash at
        // column 23, the same as "exclusion days of week" (22 chars) plus a space.
        String align = isRepeatingJob() ? "           " : "";
        return "Parameters:\n\n"
             + getMainParametersDescription(align)
             + getJobParametersDescription(align)
             + "   description" + align + " - Description of the Job."
             + getOtherParametersDescription(align)
             + getNotifyDescription(align)
             + getTimeFormat("\n");
    }

    protected String getLikeDescription(String align)
    {
        // "like" plus eight spaces is 12 characters, so with empty align its dash lines up with
        // "description " and "tasklist    ".
        return "   like" + align + "        - Creates a new Job based on the existing Job.\n";
    }

    protected String getMainParametersDescription(String align)
    {
        return getLikeDescription(align)
             + "   tasklist   " + align + " - Task List that is executed by the Job.\n";
    }

    protected String getJobParametersDescription(String align)
    {
        // Interval and repeat count appear only for repeating Jobs, after the start time line.
        return isRepeatingJob()
             ? getTimeParameterDescription(align)
             + "   interval               - Time interval between consecutive executions of the associated Task List.\n"
             + "   repeat count           - Count of consecutive executions of the associated Task List.\n"
             : getTimeParameterDescription(align);
    }

    protected String getTimeParameterDescription(String align)
    {
        return "   at time" + align + "     - Time when the Job will execute the associated Task List.\n";
    }

    protected String getOtherParametersDescription(String align)
    {
        // Exclusion lines start with a newline because they follow the description line, which has
        // no trailing newline; non-repeating Jobs get an empty string here.
        return isRepeatingJob()
             ? "\n   exclusion windows      - List of time intervals excluded from execution schedule of the associated Task List."
             + "\n   exclusion days of week - List of days of week excluded from execution schedule of the associated Task List."
             : "";
    }

    protected abstract String getNotifyDescription(String align);

    protected String getNotifyDescriptionCore(String align)
    {
        // Each line is indented by 11 spaces, then align, then 6 more, so the text sits under the
        // description column. The template reference uses HTML bold and escaped angle brackets.
        return "           " + align + "      If enabled, the Job sends a Mail Event (that can be converted to an email by Mail Sender service)\n"
             + "           " + align + "      for each Scheduler Advisory sent during the Job execution.\n"
             + "           " + align + "      The following parameters of the event are supported:\n"
             + "           " + align + "         to      - List of recipients (addresses) of the email. They must be separated by semicolon.\n"
             + "           " + align + "         subject - Subject of the email.\n"
             + "           " + align + "         body    - Body of the email.\n"
             + "           " + align + "      Parameter may include a reference to Scheduler Template in the format <b>$t:{&lt;TemplateName&gt;}</b>.\n"
             + "           " + align + "      Parameter may include the standard macro substitutions (like global variables etc).\n"
             + "           " + align + "      It may also include the special macro substitutions:\n"
             + "           " + align + "         @fullAdvisory - Scheduler Advisory that causes the email sending (serialized in JSON format).\n"
             + "           " + align + "         @advisoryType - Type of Scheduler Advisory that causes the email sending.\n"
             + "           " + align + "         @nodeName     - Name of Node the email is sent from.\n"
             + "           " + align + "         @jobName      - Name of Job associated with the email.\n"
             + "           " + align + "         @listName     - Name of Task List associated with the email.\n"
             + "           " + align + "         @taskName     - Name of Task associated with the email.\n"
             + "           " + align + "      The following detail levels are supported:\n"
             + "           " + align + "         job      - Emails are sent for Scheduler Advisories related with the Job only.\n"
             + "           " + align + "         tasklist - Emails are sent for Scheduler Advisories related with the Job and its Task List.\n"
             + "           " + align + "         task     - Emails are sent for Scheduler Advisories related with the Job, its Task List and all Tasks.\n";
    }

    /**
     * Represents auto-completion for Job names filtered by both Job type and Job state.
     */
    protected class TypedJobNameCompletionAdviser extends JobNameCompletionAdviser
    {
        /**
         * Constructor.
         *
         * @param states The valid states (it is used to check if Jobs may be displayed in completions).
         */
        protected TypedJobNameCompletionAdviser(JobState ...states)
        {
            // The states go to the parent adviser, whose matchesState decides which Jobs are
            // shown.
            super(states);
        }

        /**
         * Gets the Jobs to display. Only the Jobs of the operation's Job type and a valid state are accepted.
         *
         * @return The Jobs to display.
         */
        @Override
        protected Stream<ScheduledJob> getJobs()
        {
            // A Job is offered only if its type equals this operation's jobType and it also passes
            // the state check, so Jobs of other types never show up even in a valid state.
            return callable.getScheduler().getJobs().stream()
                    .filter(job -> job.getType() == jobType && matchesState(job));
        }
    }

    protected void addTaskListModifier()
    {
        // The clause is optional; the name parameter gets a task-list completion adviser.
        syntax.addModifier(new Modifier("TASKLIST", false).addParameter(createTaskListNameParameterWithAdviser()));
    }

    protected void addStartTimeModifier()
    {
        // Both "AT TIME" and "@" are accepted. The date parameter is renamed to "StartTime", which
        // is the name setStartTime looks up.
        syntax.addModifier(new CompoundModifier("AtTime", false)
                .addModifier(new ChoiceModifier().addPossibleValues("AT TIME", "@"))
                .addParameter(new DateParameter("Time", SCHEDULER_DATE_FORMAT).setName("StartTime")));
    }

    protected void addMainModifiers()
    {
    }

    protected void addRepeatingModifiers()
    {
        // Interval takes a number plus a time unit. Later the number is read with Long.parseLong
        // and the unit with TimeUnit.valueOf on upper-cased text, e.g. "seconds" becomes SECONDS.
        syntax.addModifier(new Modifier("INTERVAL", false).addParameter(new NumericParameter("Interval"))
                .addParameter(createTimeUnitParameter("TimeUnit", false)));
        syntax.addModifier(new Modifier("REPEAT COUNT", false).addParameter(new NumericParameter("RepeatCount")));
    }

    protected void addOtherModifiers()
    {
    }

    protected void addExclusionWindowsModifier(String prefix)
    {
        // The prefix forms both the keyword and the set name. With prefix "remove" the set is
        // named "removeExclusionWindows", which removeExclusionWindows reads.
        syntax.addModifier(new Modifier(prefix + " EXCLUSION WINDOWS", false).addParameter(new SetParameter(prefix + "ExclusionWindows")
                .addParameter(new DateParameter("StartTime", SCHEDULER_DATE_FORMAT))
                .addParameter(new DateParameter("EndTime", SCHEDULER_DATE_FORMAT))));
    }

    protected void addExclusionDaysOfWeekModifier(String prefix)
    {
        // As with windows, prefix "remove" gives the set name "removeExclusionDows" used by
        // removeExclusionDaysOfWeek.
        syntax.addModifier(new Modifier(prefix + " EXCLUSION DAYS OF WEEK", false).addParameter(new SetParameter(prefix + "ExclusionDows")
                .addParameter(new EnumParameter("Day", DayOfWeek.class))));
    }

    protected CompoundModifier createNotifyModifier(String token, boolean required)
    {
        // Only the leading token is required inside the group. LEVEL defaults to NotifyLevel.JOB;
        // TO, SUBJECT and BODY stay optional.
        return new CompoundModifier(required)
                .addModifier(new Modifier(token))
                .addModifier(createToModifier())
                .addModifier(createSubjectModifier())
                .addModifier(createBodyModifier())
                .addModifier(new Modifier("LEVEL", false).addParameter(new EnumParameter("DetailLevel", NotifyLevel.class).setDefaultValue(NotifyLevel.JOB.name())));
    }

    protected Modifier createToModifier()
    {
        return new Modifier("TO", false).addParameter(new StringParameter("To"));
    }

    protected Modifier createSubjectModifier()
    {
        return new Modifier("SUBJECT", false).addParameter(new StringParameter("Subject"));
    }

    protected Modifier createBodyModifier()
    {
        return new Modifier("BODY", false).addParameter(new StringParameter("Body"));
    }

    @Override
    protected SLResponse doInvoke(SLStatement statement, MFSession session, long responseTimeoutInMillis) throws Exception
    {
        // The cast relies on the statement having been built as this operation's Definition.
        Definition definition = (Definition)statement;
        Scheduler scheduler = getScheduler(session);
        // getJob runs first, so a failure there (for example an unknown Job) throws before any
        // parameter is applied.
        setParameters(scheduler, definition, getJob(scheduler, definition), session);
        return new SLResponse();
    }

    /**
     * Subclasses supply the Job to modify, either a new one or an existing one.
     */
    protected abstract ScheduledJob getJob(Scheduler scheduler, Definition definition) throws Exception;

    protected void setParameters(Scheduler scheduler, Definition definition, ScheduledJob job, MFSession session) throws Exception
    {
        // Owner and task list are changed through the scheduler by name, not on the job object.
        // The owner is keyed by the Job name parsed from the statement.
        setOwner(scheduler, definition);
        // Runs before setName, so the name passed is the one the Job has before any rename applied
        // there.
        setTaskList(scheduler, definition, job);
        setName(job, definition);
        setStartTime(job, definition);
        setMainParameters(job, definition);
        setDescription(job, definition);
        setOtherParameters(job, definition);
        setNotify(job, definition);
        setMetaset(job, definition, session);
        // Last step: saves all changes made on the job object in one call after every setter has
        // run.
        scheduler.updateJob(job);
    }

    protected void setName(ScheduledJob job, Definition definition) throws Exception
    {
    }

    protected void setOwner(Scheduler scheduler, Definition definition) throws Exception
    {
        if (definition.statement.existsParameter("Owner"))
            scheduler.setJobOwner(getJobName(definition.statement), definition.statement.getParameter("Owner").getValue());
    }

    protected void setTaskList(Scheduler scheduler, Definition definition, ScheduledJob job) throws Exception
    {
        if (definition.statement.existsParameter("TaskListName"))
            scheduler.setJobTaskList(job.getName(), getTaskListName(definition.statement));
    }

    protected void setStartTime(ScheduledJob job, Definition definition) throws Exception
    {
        // Left untouched when the statement has no start time, so an alter keeps the old value.
        if (definition.statement.existsParameter("StartTime"))
            job.setStartTime(parseDate(definition.statement.getParameter("StartTime").getValue()));
    }

    protected void setMainParameters(ScheduledJob job, Definition definition) throws Exception
    {
    }

    /**
     * Applies each repeat setting only if present. Long.parseLong and Integer.parseInt throw
     * NumberFormatException for text such as "1.5" or a value out of range.
     */
    protected void doSetMainParameters(RepeatingJob job, Definition definition) throws Exception
    {
        if (definition.statement.existsParameter("Interval"))
            job.setRepeatInterval(Long.parseLong(definition.statement.getParameter("Interval").getValue()));

        // Upper-casing lets the unit be typed in any case before matching a TimeUnit constant.
        if (definition.statement.existsParameter("TimeUnit"))
            job.setRepeatIntervalUnit(TimeUnit.valueOf(definition.statement.getParameter("TimeUnit").getValue().toUpperCase()));

        if (definition.statement.existsParameter("RepeatCount"))
            job.setRepeatCount(Integer.parseInt(definition.statement.getParameter("RepeatCount").getValue()));
    }

    protected void setOtherParameters(ScheduledJob job, Definition definition) throws Exception
    {
    }

    protected static void addExclusionWindows(RepeatingJob job, Definition definition, String parameterName) throws Exception
    {
        // Windows are added in the order they appear in the set; an absent set adds nothing.
        for (TimeWindow window : getExclusionWindows(definition, parameterName))
            job.addExclusionWindow(window);
    }

    protected static void removeExclusionWindows(RepeatingJob job, Definition definition) throws Exception
    {
        // Uses the fixed set name produced by the "remove" prefix.
        for (TimeWindow window : getExclusionWindows(definition, "removeExclusionWindows"))
            job.removeExclusionWindow(window);
    }

    protected static void addExclusionDaysOfWeek(RepeatingJob job, Definition definition, String parameterName) throws Exception
    {
        for (DayOfWeek dow : getExclusionDaysOfWeek(definition, parameterName))
            job.addExclusionDayOfWeek(dow);
    }

    protected static void removeExclusionDaysOfWeek(RepeatingJob job, Definition definition) throws Exception
    {
        for (DayOfWeek dow : getExclusionDaysOfWeek(definition, "removeExclusionDows"))
            job.removeExclusionDayOfWeek(dow);
    }

    private static List<TimeWindow> getExclusionWindows(Definition definition, String parameterName) throws Exception
    {
        List<TimeWindow> result = new ArrayList<>();

        // Returns an empty list when the set is absent, so callers' loops do nothing.
        if (definition.statement.existsSet(parameterName))
        {
            StatementSetValue excludedTimes = definition.statement.getSet(parameterName);

            // Each set element gives one window from its StartTime and EndTime, both parsed with
            // parseDate; a bad date throws and stops the whole command.
            for (int i = 0; i < excludedTimes.size(); i++)
                result.add(new TimeWindow(parseDate(excludedTimes.getElement(i).getParameter("StartTime").getValue()),
                                          parseDate(excludedTimes.getElement(i).getParameter("EndTime").getValue())));
        }

        return result;
    }

    private static List<DayOfWeek> getExclusionDaysOfWeek(Definition definition, String name) throws Exception
    {
        List<DayOfWeek> result = new ArrayList<>();

        if (definition.statement.existsSet(name))
        {
            StatementSetValue excludedDows = definition.statement.getSet(name);

            // The Day value goes to DayOfWeek.valueOf as given, so it must match a constant name,
            // or IllegalArgumentException is thrown.
            for (int i = 0; i < excludedDows.size(); i++)
                result.add(DayOfWeek.valueOf(excludedDows.getElement(i).getParameter("Day").getValue()));
        }

        return result;
    }

    /**
     * Subclasses decide whether notification is enabled and can then call setNotifyParameters and
     * setNotifyLevel.
     */
    protected abstract void setNotify(ScheduledJob job, Definition definition) throws Exception;

    protected void setNotifyParameters(ScheduledJob job, Definition definition) throws Exception
    {
        // Presence is checked on the modifier, while the value is read from its parameter, e.g. TO
        // supplies "To".
        if (definition.statement.existsModifier("TO"))
            job.setNotifyTo(definition.statement.getParameter("To").getValue());

        if (definition.statement.existsModifier("SUBJECT"))
            job.setNotifySubject(definition.statement.getParameter("Subject").getValue());

        if (definition.statement.existsModifier("BODY"))
            job.setNotifyBody(definition.statement.getParameter("Body").getValue());
    }

    protected void setNotifyLevel(ScheduledJob job, Definition definition) throws Exception
    {
        // Runs only when LEVEL was written; the text is upper-cased before NotifyLevel.valueOf, so
        // "task" gives TASK.
        if (definition.statement.existsModifier("LEVEL"))
            job.setNotifyLevel(NotifyLevel.valueOf(definition.statement.getParameter("DetailLevel").getValue().toUpperCase()));
    }

    protected void setMetaset(ScheduledJob job, Definition definition, MFSession session) throws Exception
    {
    }

    protected boolean isRepeatingJob()
    {
        // Drives the help wording, the column padding and which repeating-only lines are included.
        return jobType == JobType.REPEATING;
    }
}
