/*
 * Configures the CREATE JOB statement for single-execution jobs. The base class builds the grammar
 * with JobType.SINGLE, and this class adds usage examples.
 */
package com.alvitra.runtime.mf.operation.scheduler.job;

import com.alvitra.sef.scheduler.JobType;

/**
 * CREATE JOB operation implementation.
 */
public class CreateJobOperation extends AbstractCreateJobOperation {
    /**
     * Operation name.
     */
    public static final String NAME = "create job";

    /**
     * Default constructor.
     */
    public CreateJobOperation() {
        // The empty suffix makes the action plain CREATE JOB.
        super(NAME, JobType.SINGLE, "", "Creates a new Job for single execution of a Task List.");
        syntax
            .setExamples(
                "create job TestJob" + "\n" +
                "create job TestJob like TestJob1" + "\n" +
                "create job TestJob tasklist TestList at time '05-31-2013 08:31:12 PM'" + "\n" +
                "create job TestJob tasklist TestList at time '05-31-2013 08:31:12 PM' description 'Test job.'"
            )
        ;
    }
}
