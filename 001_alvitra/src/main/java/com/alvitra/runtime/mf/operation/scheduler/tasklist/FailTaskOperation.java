/*
 * Defines the "fail task" command, which asks the session's scheduler to fail a single Task,
 * addressed by node, Task List and task name, as in "TestList.Task1".
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.slex.MFSession;

import java.util.Map;

public class FailTaskOperation extends AbstractCompleteOperation
{
	public static final String NAME = "fail task";

	public FailTaskOperation()
	{
		super(NAME);
		syntax.setInitialVersion("3.8 Build 39");
	}

	@Override
	protected void setAction()
	{
		// Registers FAIL through the task-level completion helper instead of naming the allowed
		// list states directly.
		setCompleteTaskAction("FAIL");
	}

	@Override
	protected String doGetDescription()
	{
		return "Fails a specified Task by raising a Completion Event (<b>[event.Scheduler.Completion]</b>)\n"
				   + "with the 'isFailed' parameter set to true.";
	}

	@Override
	protected String getExampleObjectName()
	{
		return "TestList.Task1";
	}

	@Override
	protected SLResponse doInvoke(AbstractSchedulerOperation.Definition sl, MFSession session, long connectionId,
								  Map<String, Object> metaset) throws Exception
	{
		// The list and task names are read from the parsed statement, while the node name comes
		// from the definition itself.
		getScheduler(session).failTask(getNodeName(sl), getTaskListName(sl.statement), getTaskName(sl.statement));
		return new SLResponse();
	}

}
