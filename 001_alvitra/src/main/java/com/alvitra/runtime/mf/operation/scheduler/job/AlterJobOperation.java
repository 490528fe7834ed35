/*
 * Configures the ALTER JOB statement for single jobs. The base class builds the grammar with an
 * empty type suffix, so the action is plain ALTER JOB, and this class adds usage examples.
 */
package com.alvitra.runtime.mf.operation.scheduler.job;

import com.alvitra.sef.scheduler.JobType;

/**
 * ALTER JOB operation implementation.
 */
public class AlterJobOperation extends AbstractAlterJobOperation {
    /**
     * Operation name.
     */
    public static final String NAME = "alter job";

    /**
     * Default constructor.
     */
    public AlterJobOperation() {
        // JobType.SINGLE makes getJob reject repeating jobs.
        super(NAME, JobType.SINGLE, "", "Alters the specified single Job.");
        syntax
            .setExamples(
                "alter job TestJob name TestJob1" + "\n" +
                "alter job TestJob set tasklist TestList1 start time '05-31-2013 08:31:12 PM'" + "\n" +
                "alter job TestJob clear tasklist" + "\n" +
                "alter job TestJob description 'Test job.'" + "\n" +
                "alter job TestJob attach metaset @m1"
            )
        ;
    }
}
