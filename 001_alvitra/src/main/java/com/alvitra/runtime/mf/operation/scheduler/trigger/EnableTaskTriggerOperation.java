/*
 * Enables one scheduler task trigger through the command "enable task trigger". The constructor
 * builds the command syntax and help text, and doInvoke looks up the named trigger, switches it
 * on, and returns an empty response.
 */
package com.alvitra.runtime.mf.operation.scheduler.trigger;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.slex.MFSession;

public class EnableTaskTriggerOperation extends AbstractTaskTriggerOperation {
	
	public EnableTaskTriggerOperation() {
		createDSLSyntax(NAME);
		
		setAction("ENABLE", false);
		
		syntax.setDescription(
				"Enables the specified task trigger.\n" +
				"Enabled receives Scheduler Events, but cannot be modified.");
		syntax.setExamples("enable job event trigger Test");
	}
	
	@Override
	protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		// The trigger name is read from the statement field of the scheduler Definition. The cast
		// fails if the statement is of any other type.
		getTrigger(((AbstractSchedulerOperation.Definition)statement).statement).enable();
		return new SLResponse();
	}
	
	public static final String NAME = "enable task trigger";

}
