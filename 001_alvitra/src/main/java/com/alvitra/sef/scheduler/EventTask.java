/*
 * Executes a task by raising an event.Scheduler event in the task list's event scope instead of
 * running code itself. doExecute builds the SchedulerEvent and, depending on the task window,
 * either fires the event and completes at once or raises a request and waits for an
 * acknowledgement, with WAITING_ACK as the running state in the meantime. An acknowledgement
 * carrying a Throwable fails the task, and one carrying a Metaset becomes the task list's
 * execution metaset. Undo is not supported.
 */
package com.alvitra.sef.scheduler;

import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sef.FabricEventSourceException;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class EventTask extends AbstractTask {

    EventTask(String schedulerName, String name) {
        super(schedulerName, name);
    }

    @Override
    protected void initTaskWindow() {
        // Default window is 30; a window of zero switches doExecute to raising the event without a
        // request.
        doSetTaskWindow(30L);
    }

    EventTask(String schedulerName, EventTask task, String taskListName) {
        super(schedulerName, task, taskListName);
    }

    @Override
    protected AbstractTask doCopy(String schedulerName, AbstractTask task, String taskListName) {
        return new EventTask(schedulerName, (EventTask)task, taskListName);
    }

    EventTask(EventTask task) {
        super(task);
    }

    @Override
    protected AbstractTask doCopy(AbstractTask task) {
        return new EventTask((EventTask)task);
    }

    @Override
    public TaskType getType() {
        return TaskType.EVENT;
    }

    @Override
    public Long getTaskWindow() {
        return super.getTaskWindow();
    }

    @Override
    protected TaskState getRunningState() {
        // While the request is outstanding, the task shows as waiting for an acknowledgement.
        return TaskState.WAITING_ACK;
    }

    @Override
    protected TaskState getState(TaskState state) {
        return state;
    }

    @Override
    protected boolean needsExecution() {
        // Always executes, since raising the event is the task's whole work.
        return true;
    }

    /**
     * Immutable one-element list; the same instance is returned on every call.
     */
    private static final List<String> EVENT_IDS = Collections.singletonList("event.Scheduler");

    @Override
    public List<String> listEventIds() {
        return EVENT_IDS;
    }

    @Override
    protected CompletionState doExecute(ExecutionListener listener) {
        SchedulerEvent event = createEvent(
                execution.getCaller(), execution.getStartTime(), listener);
        if(event != null) {
            // a zero task window raises the event without waiting for an acknowledgement
            return getTaskWindow() == 0?
                    raiseEvent(event, listener):
                    raiseRequest(event,
                            taskList.adjustTimeAgainstTaskListWindow(getTaskWindowMsec()), listener);
        }
        // A null event fails the task without raising anything.
        return CompletionState.TASK_FAILED;
    }

    private CompletionState raiseEvent(SchedulerEvent event, ExecutionListener listener)  {
        try
        {
            // Errors while raising are logged, reported with their unwrapped cause, and end as
            // TASK_FAILED.
            scheduler.raiseEvent(event, taskList.getEventScope());
            return CompletionState.TASK_COMPLETED;
        }
        catch(Throwable e) {
            logException(e);
            logError("Raising of 'event.Scheduler' event failed.");
            onExecutionFailed(getCause(e), listener);
        }
        return CompletionState.TASK_FAILED;
    }

    private CompletionState raiseRequest(SchedulerEvent event, long timeout, ExecutionListener listener) {
        try {
            // The timeout passed here is the task window adjusted against the task list window,
            // computed in doExecute.
            AcknowledgementEvent acknowledgement = (AcknowledgementEvent)scheduler.raiseRequest(
                    event, taskList.getEventScope(), timeout);
            Object data = acknowledgement.getData();
            // The acknowledgement data decides the outcome: a Throwable fails the task, a Metaset
            // is stored on the task list, and anything else completes the task.
            if(data instanceof Throwable) {
                onExecutionFailed(getCause((Throwable)data), listener);
                return CompletionState.TASK_FAILED;
            }
            if(data instanceof Metaset)
                taskList.setNonNullExecutionMetaset((Metaset)data);
            return CompletionState.TASK_COMPLETED;
        }
        catch(Throwable e) {
            // Under the task lock, errors are reported only while the task is still in
            // WAITING_ACK; code 6042 is handled as expiry and 6049 as interruption.
            synchronized(this) {
                if(execution != null && getExecutionState() == getRunningState())
                    if(e instanceof FabricEventSourceException) {
                        if(((FabricEventSourceException)e).getErrorCode() == 6042)
                            onExecutionExpired(listener, CompletionState.TASK_FAILED);
                        else if(((FabricEventSourceException)e).getErrorCode() == 6049)
                            onExecutionInterrupted("Waiting of acknowledgement interrupted.",
                                    6049, listener);
                    }
                    else
                        onExecutionFailed(getCause(e), listener);
            }
        }
        // Every caught error ends here as TASK_FAILED.
        return CompletionState.TASK_FAILED;
    }

    @Override
    protected CompletionState waitForResult() throws InterruptedException,
            CancellationException, ExecutionException {
        // No timeout here, since the acknowledgement wait in raiseRequest carries its own.
        return (CompletionState) thread.getResult();
    }

    @Override
    public void undo() throws SchedulerException {
        // Both undo variants throw through throwsNotSupportedOperation.
        throwsNotSupportedOperation("undo");
    }

    @Override
    public void undo(long undoDelay) throws SchedulerException {
        throwsNotSupportedOperation("undo");
    }
}
