/*
 * A job kind whose constructors hand straight to AbstractJob; copy goes through the copy
 * constructor so the copy stays a SingleJob, and getType reports JobType.SINGLE.
 */
package com.alvitra.sef.scheduler;

public class SingleJob extends AbstractJob implements ScheduledJob {

    SingleJob(String name, String author) {
        super(name, author);
    }

    SingleJob(String name, SingleJob source, String author) {
        super(name, source, author);
    }

    SingleJob(SingleJob source) {
        super(source);
    }

    protected AbstractJob copy() {
        return new SingleJob(this);
    }

    public JobType getType() {
        return JobType.SINGLE;
    }

}
