/*
 * Configures ALTER JOB REPEATING by overriding the base class hooks. The start time can be set or
 * cleared, the main options are the repeating ones, and exclusion windows and days of week can be
 * cleared, removed or added. The matching set... overrides apply each option only when its
 * modifier is present and cast the job to RepeatingJob. Help text for these options is layered on
 * top of the inherited metaset description.
 */
package com.alvitra.runtime.mf.operation.scheduler.job;

import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.JobType;
import com.alvitra.sef.scheduler.RepeatingJob;
import com.alvitra.sef.scheduler.ScheduledJob;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.DateParameter;

/**
 * ALTER REPEATING JOB operation implementation.
 */
public class AlterJobRepeatingOperation extends AbstractAlterJobOperation {
    /**
     * Operation name.
     */
    public static final String NAME = "alter job repeating";

    /**
     * Default constructor.
     */
    public AlterJobRepeatingOperation() {
        // The ' REPEATING' suffix, leading space included, yields the action 'ALTER JOB
        // REPEATING'. JobType.REPEATING makes getJob reject single jobs.
        super(NAME, JobType.REPEATING, " REPEATING", "Alters the specified repeating Job.");
        syntax
            .setExamples(
                "alter job repeating TestJob" + "\n" +
                "alter job repeating TestJob name TestJob1" + "\n" +
                "alter job repeating TestJob set tasklist TestList set start time '05-31-2013 08:31:12 PM'" + "\n" +
                "alter job repeating TestJob clear tasklist clear start time" + "\n" +
                "alter job repeating TestJob interval 10 seconds repeat count 10" + "\n" +
                "alter job repeating TestJob description 'Test job.'" + "\n" +
                "alter job repeating TestJob attach metaset @m1"
            )
        ;
    }

    /**
     * Called from the base constructor in place of the plain START TIME modifier, so in this
     * statement the option is written SET START TIME or CLEAR START TIME.
     */
    protected void addStartTimeModifier() {
        syntax.addModifier(new ChoiceModifier(false)
            .addModifier(new Modifier("CLEAR START TIME"))
            .addModifier(new Modifier("SET START TIME")
                .addParameter(new DateParameter("StartTime", SCHEDULER_DATE_FORMAT))
            )
        );
    }

    protected void addMainModifiers() {
        addRepeatingModifiers();
    }

    protected void addOtherModifiers() {
        // Adds both lists' modifiers in the same clear, remove, add order in which
        // setOtherParameters applies them.
        addClearExclusionWindowsModifier();
        addExclusionWindowsModifier("remove");
        addExclusionWindowsModifier("add");
        addClearExclusionDaysOfWeekModifier();
        addExclusionDaysOfWeekModifier("remove");
        addExclusionDaysOfWeekModifier("add");
    }

    protected void addClearExclusionWindowsModifier() {
        syntax.addModifier(new Modifier("CLEAR EXCLUSION WINDOWS", false));
    }

    protected void addClearExclusionDaysOfWeekModifier() {
        syntax.addModifier(new Modifier("CLEAR EXCLUSION DAYS OF WEEK", false));
    }

    @Override
    protected String getMainParametersDescription(String spaces) {
        return "   name       " + spaces + " - New name of the Job.\n"
            + "   tasklist   " + spaces + " - Task list that is executed by the Job.\n"
            + spaces + "                    set   - Sets the specified Task List to the Job.\n"
            + spaces + "                    clear - Removes an existing Task List from the Job.\n";
    }

    @Override
    protected String getTimeParameterDescription(String spaces) {
        return "   start time" + spaces + "  - Time when the Job will execute the associated Task List.\n"
            + spaces + "                    set   - Sets the specified start time to the Job.\n"
            + spaces + "                    clear - Removes an existing start time from the Job.\n";
    }

    @Override
    protected String getOtherParametersDescription(String spaces) {
        // These lines are fixed-width and ignore spaces. The inherited metaset text is appended
        // after them.
        return "\n   exclusion windows      - List of time intervals excluded from execution schedule of the associated Task List.\n"
            + "                               add    - Adds a new exclusion window.\n"
            + "                               remove - Removes the specified exclusion window.\n"
            + "                               clear  - Removes all exclusion windows\n"
            + "   exclusion days of week - List of days of week excluded from execution schedule of the associated Task List.\n"
            + "                               add    - Adds a new exclusion day of week.\n"
            + "                               remove - Removes the specified exclusion day of week.\n"
            + "                               clear  - Removes all exclusion exclusion days of week."
            + super.getOtherParametersDescription(spaces);
    }

    protected void setStartTime(ScheduledJob job, AbstractSchedulerOperation.Definition definition) throws Exception {
        // With neither modifier present, the start time is left unchanged. SET is handled by the
        // inherited setStartTime.
        if (definition.statement.existsModifier("CLEAR START TIME")) {
            job.setStartTime(null);
        } else if (definition.statement.existsModifier("SET START TIME")) {
            super.setStartTime(job, definition);
        }
    }

    protected void setMainParameters(ScheduledJob job, AbstractSchedulerOperation.Definition definition) throws Exception {
        // The cast assumes the job passed in is a RepeatingJob.
        doSetMainParameters((RepeatingJob)job, definition);
    }

    protected void setOtherParameters(ScheduledJob job, AbstractSchedulerOperation.Definition definition) throws Exception {
        // Order matters here: clearing runs before removal and addition. So 'clear exclusion
        // windows' combined with an add leaves just the added windows, and the same holds for days
        // of week.
        clearExclusionWindows((RepeatingJob)job, definition);
        removeExclusionWindows((RepeatingJob)job, definition);
        addExclusionWindows((RepeatingJob)job, definition, "addExclusionWindows");
        clearExclusionDaysOfWeek((RepeatingJob)job, definition);
        removeExclusionDaysOfWeek((RepeatingJob)job, definition);
        addExclusionDaysOfWeek((RepeatingJob)job, definition, "addExclusionDows");
    }

    /**
     * Static helper that does nothing when the CLEAR modifier is absent.
     */
    protected static void clearExclusionWindows(RepeatingJob job, AbstractSchedulerOperation.Definition definition) throws Exception {
        if (definition.statement.existsModifier("CLEAR EXCLUSION WINDOWS")) {
            job.clearExclusionWindows();
        }
    }

    protected static void clearExclusionDaysOfWeek(RepeatingJob job, AbstractSchedulerOperation.Definition definition) throws Exception {
        if (definition.statement.existsModifier("CLEAR EXCLUSION DAYS OF WEEK")) {
            job.clearExclusionDaysOfWeek();
        }
    }
}
