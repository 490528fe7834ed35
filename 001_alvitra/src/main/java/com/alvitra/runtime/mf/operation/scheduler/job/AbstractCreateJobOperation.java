/*
 * Defines the grammar, help text and job-building steps shared by the CREATE JOB statements. The
 * constructor assembles the syntax through the same overridable add...Modifier hooks as the ALTER
 * variant, but it offers LIKE instead of a rename and a single NOTIFY modifier. getJob makes a new
 * job of the constructor's type, and setNotify turns notification on only when NOTIFY is present.
 */
package com.alvitra.runtime.mf.operation.scheduler.job;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.JobState;
import com.alvitra.sef.scheduler.JobType;
import com.alvitra.sef.scheduler.ScheduledJob;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

/**
 * Base operation implementation for CREATE JOB statements.
 */
abstract class AbstractCreateJobOperation extends AbstractAlterCreateJobOperation {
    /**
     * Creates a new AbstractCreateJobOperation object.
     *
     * @param name Operation name.
     * @param jobType Type of Job.
     * @param jobTypeName Job type name.
     * @param description Operation description.
     */    
    AbstractCreateJobOperation(String name, JobType jobType, String jobTypeName,
        String description) {
        super(jobType);
        createDSLSyntax(name);
        // REPEATING is excluded as a job name so that 'create job repeating X' is not read as this
        // action creating a job named REPEATING.
        syntax
            .setAction("CREATE JOB" + jobTypeName)
            .addActionParameter(((IdentifierParameter)createJobNameParameter().addExclusionValue("REPEATING")))
        ;
        addLikeModifier();
        addTaskListModifier();
        addStartTimeModifier();
        addMainModifiers();
        addOwnerModifier();
        addDescriptionModifier();
        addOtherModifiers();
        addNotifyModifier();
        syntax.setDescription(description);
        syntax.setSyntaxDescription(createSyntaxDescription());
    }

    @Override
    protected AbstractParameter createLikeParameter() {
        // The cast passes null as the whole varargs array rather than as an array holding one null
        // element.
        return new IdentifierParameter("SourceName")
            .setCompletionAdviser(new TypedJobNameCompletionAdviser((JobState[])null));
    }

    protected void addNotifyModifier() {
        syntax.addModifier(createNotifyModifier("NOTIFY", false));
    }

    @Override
    protected String getNotifyDescription(String spaces) {
        return "\n\n   notify" + spaces + "      - Enables email notifications with the specified parameters and detail level.\n"
            + getNotifyDescriptionCore(spaces);
    }

    /**
     * No checkParametersPresence call is made here, so a bare 'create job TestJob' converts as is.
     */
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(getName(), statement);
    }

    protected ScheduledJob getJob(Scheduler scheduler, AbstractSchedulerOperation.Definition definition) throws Exception {
        return createJob(scheduler, jobType, definition);
    }

    protected void setNotify(ScheduledJob job, AbstractSchedulerOperation.Definition definition) throws Exception {
        // Without NOTIFY, the new job's notify setting is not touched here.
        if (definition.statement.existsModifier("NOTIFY")) {
            job.setNotify(true);
            setNotifyLevel(job, definition);
            setNotifyParameters(job, definition);
        }
    }
}
