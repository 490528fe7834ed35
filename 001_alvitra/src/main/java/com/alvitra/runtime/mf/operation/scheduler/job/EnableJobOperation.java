/*
 * Implements the enable job command. The constructor builds the syntax, sets the ENABLE action
 * with JobState.DISABLED and adds help text. At invocation, the job name is read from the parsed
 * statement and passed to the scheduler's enableJob. An empty response is returned when that call
 * does not throw.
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
 * Enables a specified Job.
 * 
 */
public class EnableJobOperation extends AbstractJobOperation {

	public static final String NAME = "enable job";
	
	public EnableJobOperation() {
		createDSLSyntax(NAME);

		// DISABLED is the only state given here, the mirror of the disable command, which passes
		// ENABLED.
		setAction("ENABLE", JobState.DISABLED);
		
		syntax.setDescription("Enables a specified Job scheduling the associated Task List for execution.\n" +
				"Enabled Job cannot be modified.");

		syntax.setExamples("enable job TestJob");
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		return new AbstractSchedulerOperation.Definition(NAME, statement);
	}

	@Override
	protected SLResponse doInvoke(SLStatement statement, MFSession session, long sessionTimeout) throws Exception {
		Scheduler scheduler = getScheduler(session);
		// The name is read from the DSL statement inside the generic Definition, and any exception
		// from enableJob propagates unchanged.
		scheduler.enableJob(getJobName(((AbstractSchedulerOperation.Definition) statement).statement));
		return new SLResponse();
	}

}
