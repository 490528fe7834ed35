/*
 * Receives lifecycle notifications during a task list run, each carrying the TaskListExecution it
 * belongs to. These cover task list start, wait, completion, failure, expiry and interruption;
 * per-task execution and outcome events; delay and undo-delay phases; exception task events; and
 * rule set errors.
 */
package com.alvitra.sef.scheduler;

public interface ExecutionListener
{
    public void onTaskListStarted( TaskList taskList, TaskListExecution execution );

    public void onTaskListWaiting( TaskList taskList, TaskListExecution execution );

    public void onTaskListCompleted( TaskList taskList, TaskListExecution execution );

    public void onTaskListFailed( TaskList taskList, TaskListExecution execution );

    public void onTaskListExpired( TaskList taskList, TaskListExecution execution );

    public void onTaskListInterrupted( TaskList taskList, TaskListExecution execution );

    /**
     * Execution callbacks and task outcome callbacks form separate groups; for example, expiry
     * appears both as onTaskExecutionExpired and as onTaskExpiredIncomplete.
     */
    public void onTaskExecutionStarted( Task task, TaskListExecution execution );

    public void onTaskExecutionCompleted( Task task, TaskListExecution execution );

    public void onTaskExecutionExpired( Task task, TaskListExecution execution );

    public void onTaskExecutionFailed( Task task, TaskListExecution execution );

    public void onTaskExecutionInterrupted( Task task, TaskListExecution execution );

    public void onTaskWaiting( Task task, TaskListExecution execution );

    public void onTaskCompleted( Task task, TaskListExecution execution );

    public void onTaskFailed( Task task, TaskListExecution execution );

    public void onTaskExpiredIncomplete( Task task, TaskListExecution execution );

    public void onTaskInterruptedIncomplete( Task task, TaskListExecution execution );

    public void onTaskUndone( Task task, TaskListExecution execution );

    /**
     * The delay start callbacks also pass the delay length as a long.
     */
    public void onTaskDelayStarted( Task task, TaskListExecution execution, long delay );

    public void onTaskDelayCompleted( Task task, TaskListExecution execution );

    public void onTaskUndoDelayStarted( Task task, TaskListExecution execution, long delay );

    public void onTaskUndoDelayCompleted( Task task, TaskListExecution execution );

    /**
     * Exception tasks report through these five methods instead of the ordinary task callbacks;
     * ExceptionTask passes them as method references to its shared lifecycle helpers.
     */
    public void onExceptionTaskStarted( Task task, TaskListExecution execution );

    public void onExceptionTaskCompleted( Task task, TaskListExecution execution );

    public void onExceptionTaskExpired( Task task, TaskListExecution execution );

    public void onExceptionTaskFailed( Task task, TaskListExecution execution );

    public void onExceptionTaskInterrupted( Task task, TaskListExecution execution );

    public void onRuleSetError( Task task, TaskListExecution execution );
}
