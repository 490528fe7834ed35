/*
 * Defines the command that creates a repeating job. The constructor hands the base class the
 * command name, JobType.REPEATING, a syntax fragment and help text. The overridden hooks register
 * the repeating modifiers and the exclusion-window and exclusion-day-of-week modifiers. When a job
 * is built, they cast it to RepeatingJob and copy the main settings and both exclusion lists from
 * the parsed definition onto it.
 */
package com.alvitra.runtime.mf.operation.scheduler.job;

import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.JobType;
import com.alvitra.sef.scheduler.RepeatingJob;
import com.alvitra.sef.scheduler.ScheduledJob;

/**
 * Creates a new Job for repetitive execution of a Task List.
 * 
 */
public class CreateJobRepeatingOperation extends AbstractCreateJobOperation {

	public static final String NAME = "create job repeating";

	public CreateJobRepeatingOperation() {
		super(NAME, JobType.REPEATING, " REPEATING", "Creates a new Job for repetitive execution of a Task List.");
		
		syntax.setExamples("create job repeating TestJob\n" +
				"create job repeating TestJob like TestJob1\n" + 
				"create job repeating TestJob tasklist TestList at time '05-31-2013 08:31:12 PM' interval 10 seconds repeat count 10\n" +
				"create job repeating TestJob tasklist TestList at time '05-31-2013 08:31:12 PM' interval 10 seconds repeat count -1 description 'Test job.'");
	}

	@Override
	protected void addMainModifiers() {
		addRepeatingModifiers();
	}

	@Override
	protected void addOtherModifiers() {
		addExclusionWindowsModifier("");
		addExclusionDaysOfWeekModifier("");
	}

	@Override
	protected void setMainParameters(ScheduledJob job, AbstractSchedulerOperation.Definition definition) throws Exception {
		// The cast assumes that the job created for JobType.REPEATING is a RepeatingJob; any other
		// job type would fail here with a ClassCastException.
		doSetMainParameters((RepeatingJob) job, definition);
	}

	@Override
	protected void setOtherParameters(ScheduledJob job, AbstractSchedulerOperation.Definition definition) throws Exception {
		// The string keys name the definition entries that hold the exclusion windows and the
		// excluded days of week, which are then applied to the same RepeatingJob.
		addExclusionWindows((RepeatingJob) job, definition, "ExclusionWindows");
		addExclusionDaysOfWeek((RepeatingJob) job, definition, "ExclusionDows");
	}
	
}
