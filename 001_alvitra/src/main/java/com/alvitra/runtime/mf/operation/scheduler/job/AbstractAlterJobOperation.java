/*
 * Defines the grammar, help text and update steps shared by the ALTER JOB statements for single
 * and repeating jobs. The constructor builds the syntax from an action with a job-name parameter
 * and a chain of add...Modifier hooks, which subclasses override to swap in their own options.
 * convertDslToSl wraps a parsed statement in a Definition. getJob then fetches the existing job
 * and rejects one of the wrong type, and the set... methods change only the attributes whose
 * modifiers appear in the statement. The get...Description overrides supply the help fragments for
 * the altered options.
 */
package com.alvitra.runtime.mf.operation.scheduler.job;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.DescribedNamedObject;
import com.alvitra.sef.scheduler.JobState;
import com.alvitra.sef.scheduler.JobType;
import com.alvitra.sef.scheduler.ScheduledJob;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.DataspaceVariableReferenceParameter;
import com.alvitra.slex.lang.parameter.DateParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

/**
 * Base operation implementation for ALTER JOB statements.
 */
abstract class AbstractAlterJobOperation extends AbstractAlterCreateJobOperation {
    /**
     * Creates a new AbstractAlterJobOperation object.
     *
     * @param name Operation name.
     * @param jobType Type of Job.
     * @param jobTypeName Job type name.
     * @param description Operation description.
     */    
    AbstractAlterJobOperation(String name, JobType jobType, String jobTypeName,
        String description) {
        // The job type given here is what getJob later compares against the looked-up job's type.
        super(jobType);
        // Must run before the first use of syntax below, because the action, modifiers and
        // descriptions are all added to the syntax it sets up.
        createDSLSyntax(name);
        // Excluding REPEATING from the job name keeps 'alter job repeating X' from being read as
        // this action with a job called REPEATING when jobTypeName is empty. Name completion goes
        // through an adviser built with JobState.DISABLED.
        syntax
            .setAction("ALTER JOB" + jobTypeName)
            .addActionParameter(
                ((IdentifierParameter)createJobNameParameter().addExclusionValue("REPEATING")).
                setCompletionAdviser(new TypedJobNameCompletionAdviser(JobState.DISABLED))
            )
        ;
        // Each add call below is an overridable hook invoked from this constructor, so overrides
        // run before subclass fields are initialised and may rely only on syntax and constants.
        // AlterJobRepeatingOperation replaces the start time, main and other hooks this way.
        addNameModifier();
        addTaskListModifier();
        addStartTimeModifier();
        addMainModifiers();
        addOwnerModifier();
        addDescriptionModifier();
        addOtherModifiers();
        syntax.addModifier(new ChoiceModifier(false)
            .addModifier(new Modifier("ATTACH METASET")
                .addParameter(new DataspaceVariableReferenceParameter("Metaset")))
            .addModifier(new Modifier("DETACH METASET"))
        );
        addNotifyModifier();
        syntax.setDescription(description);
        syntax.setSyntaxDescription(createSyntaxDescription());
    }
    
    protected void addStartTimeModifier() {
        syntax.addModifier(new Modifier("START TIME", false)
            .addParameter(new DateParameter("StartTime", SCHEDULER_DATE_FORMAT))
        );
    }

    protected void addTaskListModifier() {
        syntax.addModifier(new ChoiceModifier(false)
            .addModifier(new Modifier("CLEAR TASKLIST"))
            .addModifier(new Modifier("SET TASKLIST")
                .addParameter(createTaskListNameParameterWithAdviser())
            )
        );
    }

    protected void addNotifyModifier() {
        syntax.addModifier(new ChoiceModifier(false)
            .addModifier(createNotifyModifier("ENABLE NOTIFY", true))
            .addModifier(new Modifier("DISABLE NOTIFY"))
            .addModifier(new Modifier("CLEAR NOTIFY"))
        );
    }

    @Override
    protected String getMainParametersDescription(String spaces) {
        return "   name       " + spaces + " - New name of the Job.\n"
            + "   tasklist   " + spaces + " - Task list that is executed by the Job.\n"
            + spaces + "                    set   - Sets the specified Task List to the Job.\n"
            + spaces + "                    clear - Removes the existing Task List from the Job.\n";
    }

    @Override
    protected String getTimeParameterDescription(String spaces) {
        return "   start time" + spaces + "  - Time when the Job will execute the associated Task List.\n";
    }

    @Override
    protected String getOtherParametersDescription(String spaces) {
        return "\n   metaset    " + spaces + " - Metaset instance that is passed to the executed Task List.\n"
            + spaces + "                    attach - Attaches the specified Metaset to the Job.\n"
            + spaces + "                    detach - Removes the attached Metaset from the Job.";
    }

    @Override
    protected String getNotifyDescription(String spaces) {
        return "\n\n   notify" + spaces + "      - Email notifications with the specified parameters.\n"
            + "           " + spaces + "      The following options are supported:\n"
            + "           " + spaces + "         enable  - Enables the email notifications.\n"
            + "           " + spaces + "         disable - Disables the email notifications.\n"
            + "           " + spaces + "         clear   - Clears a list of recipients of the email notifications.\n"
            + getNotifyDescriptionCore(spaces);
    }

    /**
     * Runs checkParametersPresence on the statement before building the Definition. The CREATE
     * variant skips this check.
     */
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        checkParametersPresence(statement);
        return new Definition(getName(), statement);
    }

    /**
     * Unlike CREATE, which makes a new job, this fetches an existing one and throws when its type
     * differs from the constructor's type. For example, 'alter job' on a repeating job fails with
     * a message naming the expected type.
     */
    protected ScheduledJob getJob(Scheduler scheduler, AbstractSchedulerOperation.Definition definition) throws Exception {
        ScheduledJob result = lookupJob(scheduler, definition.statement);
        if (result.getType() != jobType) {
            throw new Exception("Job is not " + jobType + " Job.");
        }
        return result;
    }

    /**
     * The cast selects the inherited DescribedNamedObject overload. Without it the call would
     * resolve to this very method and recurse without end.
     */
    protected void setName(ScheduledJob job, AbstractSchedulerOperation.Definition definition) throws Exception {
        setName((DescribedNamedObject)job, definition);
    }

    protected void setTaskList(Scheduler scheduler, AbstractSchedulerOperation.Definition definition, ScheduledJob job) throws Exception {
        // CLEAR TASKLIST unlinks the list through the scheduler by job name. Every other case,
        // including SET TASKLIST or neither modifier, is left to the inherited handler.
        if (definition.statement.existsModifier("CLEAR TASKLIST")) {
            scheduler.setJobTaskList(job.getName(), null);
        } else {
            super.setTaskList(scheduler, definition, job);
        }
    }

    protected void setNotify(ScheduledJob job, AbstractSchedulerOperation.Definition definition) throws Exception {
        // Only the first matching modifier in the order ENABLE, DISABLE, CLEAR takes effect, and
        // with none of them the notification settings are unchanged.
        if (definition.statement.existsModifier("ENABLE NOTIFY")) {
            job.setNotify(true);
            setNotifyLevel(job, definition);
            setNotifyParameters(job, definition);
        } else if (definition.statement.existsModifier("DISABLE NOTIFY")) {
            job.setNotify(false);
        } else if (definition.statement.existsModifier("CLEAR NOTIFY")) {
            job.setNotifyTo(null);
            job.setNotifySubject(null);
            job.setNotifyBody(null);
        }
    }

    protected void setMetaset(ScheduledJob job, AbstractSchedulerOperation.Definition definition, MFSession session) throws Exception {
        // Without ATTACH or DETACH METASET the job's metaset is left as it is. ATTACH resolves the
        // value through getMetaset using the session.
        if (definition.statement.existsModifier("ATTACH METASET")) {
            job.setExecutionMetaset(getMetaset(definition, session));
        } else if (definition.statement.existsModifier("DETACH METASET")) {
            job.setExecutionMetaset(null);
        }
    }
}
