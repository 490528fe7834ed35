package com.alvitra.sef.scheduler;

public enum JobState
{
    /**
     * The job is enabled and can be executed manually or by its schedule.
     */
    ENABLED,

    /**
     * The job is not enabled. In this state a job cannot be executed manually or by its schedule.
     */
    DISABLED,

    /**
     * Set when the job will not run again.
     */
    FINISHED
}
