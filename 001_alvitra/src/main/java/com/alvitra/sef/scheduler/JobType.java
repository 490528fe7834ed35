package com.alvitra.sef.scheduler;

/**
 * The type of the job; used to identify whether a job should be executed only once
 * or repeatedly, based on a repeat schedule.
 */
public enum JobType
{
    /**
     * Single-shot execution.
     */
    SINGLE,

    /**
     * Repeating execution based on start time and repeat schedule.
     */
    REPEATING
}
