/*
 * Implements the disable job command. The constructor builds the syntax, sets the DISABLE action
 * with JobState.ENABLED and adds help text. At invocation, the job name is taken from the parsed
 * statement and passed to the scheduler's disableJob, and an empty response is returned when the
 * call does not throw.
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
 * Disables the specified Job.
 * 
 */
public class DisableJobOperation extends AbstractJobOperation {

	public static final String NAME = "disable job";
	
	public DisableJobOperation() {
		createDSLSyntax(NAME);

		// ENABLED is the only state passed here, unlike the enable command, which passes DISABLED.
		setAction("DISABLE", JobState.ENABLED);
		
		syntax.setDescription("Disables the specified Job cancelling a scheduled execution of the associated Task List.\n" +
				"Disabled Job can be modified.");

		syntax.setExamples("disable job TestJob");
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		return new AbstractSchedulerOperation.Definition(NAME, statement);
	}

	@Override
	protected SLResponse doInvoke(SLStatement statement, MFSession session, long sessionTimeout) throws Exception {
		Scheduler scheduler = getScheduler(session);
		// The generic scheduler Definition carries the DSL statement, and the job name is read
		// from it. Any failure in disableJob propagates out of doInvoke.
		scheduler.disableJob(getJobName(((AbstractSchedulerOperation.Definition) statement).statement));
		return new SLResponse();
	}

}
