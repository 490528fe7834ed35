/*
 * Implements the drop job command. The constructor builds the syntax, sets the DROP action with
 * two job states and adds help text. At invocation, the job name taken from the parsed statement
 * is passed to the scheduler's dropJob, and an empty response is returned when that call does not
 * throw.
 */
package com.alvitra.runtime.mf.operation.scheduler.job;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.JobState;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * Drops the specified Job.
 * 
 */
public class DropJobOperation extends AbstractJobOperation {

	public static final String NAME = "drop job";
	
	public DropJobOperation() {
		createDSLSyntax(NAME);

		// Both DISABLED and FINISHED are passed here, so the state list has two entries, not one.
		setAction("DROP", JobState.DISABLED, JobState.FINISHED);
		
		syntax.setDescription("Drops the specified Job.\n" +
				"Job must be disabled before dropping.");

		syntax.setExamples("drop job TestJob");
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		return new AbstractSchedulerOperation.Definition(getName(), statement);
	}

	@Override
	protected SLResponse doInvoke(SLStatement statement, MFSession session, long sessionTimeout) throws Exception {
		Scheduler scheduler = getScheduler(session);
		// The job name comes from the DSL statement kept in the generic Definition, and an
		// exception from dropJob ends the command.
		scheduler.dropJob(getJobName(((AbstractSchedulerOperation.Definition) statement).statement));
		return new SLResponse();
	}

}
