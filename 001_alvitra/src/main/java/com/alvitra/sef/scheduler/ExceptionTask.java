/*
 * Models an exception task: an action task that keeps a link to the task that triggers it and
 * reports its lifecycle through the exception-task callbacks of ExecutionListener. It rejects
 * changes to resumption, properties, tags, weight, metadata, undo limit, model and undo. The link
 * is held as a persisted id plus a transient task reference. The id survives storage and copying,
 * and the reference is resolved again from the owning task list on load, or from an id map when
 * links are copied.
 */
package com.alvitra.sef.scheduler;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

public class ExceptionTask
        extends ActionTask
{
    protected static final String DEFAULT_TASK_NAME = "Exception";

    /**
     * Persisted identity of the triggering task; null means no trigger task is linked.
     */
    private UUID triggerTaskId;

    /**
     * Resolved task for triggerTaskId; it is transient, so checkOnLoad or copyLinks rebuilds it
     * rather than storage.
     */
    private transient AbstractTask triggerTask;

    ExceptionTask( String name, String author )
    {
        super( name, author );
    }

    /**
     * Does not copy the trigger link; copyLinks sets it afterwards through the source-to-link id
     * map.
     */
    ExceptionTask( String name, ExceptionTask other, String owner )
    {
        super( name, other, owner );
    }

    @Override
    protected ExceptionTask doCopy( String name, AbstractTask sourceTask, String owner )
    {
        ExceptionTask certainSourceTask = (ExceptionTask)sourceTask;
        return new ExceptionTask( name, certainSourceTask, owner );
    }

    /**
     * Copies both the trigger id and the very same task reference, so the copy points at the
     * source's trigger task object.
     */
    ExceptionTask( ExceptionTask other )
    {
        super( other );

        doSetTriggerTask( other.triggerTaskId, other.triggerTask );
    }

    @Override
    protected AbstractTask doCopy( AbstractTask sourceTask )
    {
        return new ExceptionTask( (ExceptionTask)sourceTask );
    }

    @Override
    protected void copyLinks( TaskList sourceTaskList, Map<UUID, UUID> sourceIdToLinkIdMap )
    {
        // Finds the same-named exception task in the source list and translates its trigger id
        // through the map: if source id A maps to link id B, this task is linked to the task with
        // id B in its own task list.
        ExceptionTask certainSourceTask = sourceTaskList.getExceptionTask( getName() );
        if ( certainSourceTask.triggerTaskId != null )
        {
            UUID subtaskLinkId = sourceIdToLinkIdMap.get( certainSourceTask.triggerTaskId );
            doSetTriggerTask( subtaskLinkId, (AbstractTask)taskList.getTask( subtaskLinkId ) );
        }
    }

    @Override
    protected boolean checkOnLoad( OldFormatVersion oldFormatVersion )
            throws SchedulerException
    {
        boolean changed = super.checkOnLoad( oldFormatVersion );

        // Runs after the base checks and resolves the stored id against the owning task list, so
        // the transient reference is restored after loading; the returned change flag comes only
        // from the base class.
        initTriggerTask( triggerTaskId );

        return changed;
    }


    @Override
    public TaskType getType()
    {
        return TaskType.EXCEPTION;
    }

    public boolean isForTaskList()
    {
        return isExceptionTask( getName() );
    }

    public UUID getTriggerTaskId()
    {
        return triggerTaskId;
    }

    public Task getTriggerTask()
    {
        return triggerTask;
    }

    private void initTriggerTask( UUID triggerTaskId )
            throws SchedulerException
    {
        if ( triggerTaskId != null )
            setTriggerTask( taskList.getTaskWithCheck( triggerTaskId ) );
    }

    /**
     * Keeps id and reference in step: null clears both, otherwise the id is taken from the task's
     * OID.
     */
    void setTriggerTask( AbstractTask triggerTask )
    {
        if ( triggerTask == null )
            doSetTriggerTask( null, null );
        else
            doSetTriggerTask( triggerTask.getOID(), triggerTask );
    }

    private void doSetTriggerTask( UUID taskId, AbstractTask task )
    {
        this.triggerTaskId = taskId;
        this.triggerTask = task;
    }


    @Override
    protected String getFullName()
    {
        return Task.getFullName( taskList.getName(), getExtendedName() );
    }


    @Override
    protected String getExtendedName()
    {
        // For a task named Load this gives Load.Exception, which getFullName then combines with
        // the task list name.
        return getName() + ".Exception";
    }


    @Override
    protected String getScriptPrefix()
    {
        // Builds script declarations for the task list, this exception task and the execution
        // metaset; for list Daily and task Load the second line reads Task Task =
        // TaskList.getExceptionTask('Load'); whereas a task-list exception task calls
        // getExceptionTask() with no argument.
        return "TaskList TaskList = scheduler.getTaskList('" + taskList.getName() + "');\n" +
                "Task Task = TaskList.getExceptionTask(" +
                ( isForTaskList() ? "" : "'" + getName() + "'" ) +
                ");\n" +
                "Metaset TaskMetaset = TaskList.doGetExecutionMetaset();\n";
    }

    @Override
    protected ExecutionResult doExecute( Date startTime, ExecutionListener executionListener )
    {
        // The end time is computed from the start first; then the task is recorded in the list's
        // current execution and the start callback fires.
        calculateEndTime( startTime.getTime() );

        taskList.execution.addExceptionTask( this, startTime );

        onExecutionStarted( startTime, executionListener );

        CompletionState state = null;
        // If the task list has already run out of time, the body is skipped and the task is
        // reported expired with TASKLIST_EXPIRED. Otherwise only TASK_COMPLETED fires the
        // completed callback, and any other state is returned as is.
        if ( taskList.isTimeExpired() )
            state = onExecutionExpired( executionListener, CompletionState.TASKLIST_EXPIRED );
        else
        {
            state = doExecutionPartInThread( executionListener );
            if ( state == CompletionState.TASK_COMPLETED )
                onExecutionCompleted( executionListener );

        }

        return new ExecutionResult( state, taskList.executionMetaset );
    }


    @Override
    protected void onExecutionStarted( Date startTime, ExecutionListener executionListener )
    {
        // Each lifecycle hook hands the matching onExceptionTask callback to the shared helper, so
        // listeners can tell exception tasks apart from ordinary tasks.
        doOnExecutionStarted( startTime, executionListener, ExecutionListener::onExceptionTaskStarted );
    }

    @Override
    protected void onExecutionCompleted( ExecutionListener executionListener )
    {
        doOnExecutionCompleted( executionListener, ExecutionListener::onExceptionTaskCompleted );
    }

    @Override
    protected CompletionState onExecutionExpired( ExecutionListener executionListener, CompletionState state )
    {
        doOnExecutionExpired( executionListener, ExecutionListener::onExceptionTaskExpired );

        return state;
    }

    @Override
    protected void onExecutionFailed( Throwable throwable, ExecutionListener executionListener )
    {
        doOnExecutionFailed( throwable, executionListener, ExecutionListener::onExceptionTaskFailed );
    }

    @Override
    protected void onExecutionInterrupted( String errorMessage, Integer errorCode, ExecutionListener executionListener )
    {
        doOnExecutionInterrupted( errorMessage, errorCode, executionListener, ExecutionListener::onExceptionTaskInterrupted );
    }


    @Override
    public void enableResumptionOn( TaskState taskState )
            throws SchedulerException
    {
        // Each of these mutators goes straight to throwsNotSupportedOperation with an operation
        // name, so none of them can change an exception task.
        throwsNotSupportedOperation( "enableResumptionOn" );
    }

    @Override
    public void enableResumptionTotally()
            throws SchedulerException
    {
        throwsNotSupportedOperation( "enableResumptionTotally" );
    }

    @Override
    public void disableResumptionOn( TaskState taskState )
            throws SchedulerException
    {
        throwsNotSupportedOperation( "disableResumptionOn" );
    }

    @Override
    public void disableResumptionTotally()
            throws SchedulerException
    {
        throwsNotSupportedOperation( "disableResumptionTotally" );
    }


    @Override
    public void putProperty( String name, Object value )
            throws SchedulerException
    {
        throwsNotSupportedOperation( "addProperty" );
    }

    @Override
    public void removeProperty( String name )
            throws SchedulerException
    {
        throwsNotSupportedOperation( "removeProperty" );
    }

    @Override
    public void clearProperties()
            throws SchedulerException
    {
        throwsNotSupportedOperation( "clearProperties" );
    }


    @Override
    public void addTag( String tag )
            throws SchedulerException
    {
        throwsNotSupportedOperation( "addTag" );
    }

    @Override
    public void removeTag( String tag )
            throws SchedulerException
    {
        throwsNotSupportedOperation( "removeTag" );
    }

    @Override
    public void clearTags()
            throws SchedulerException
    {
        throwsNotSupportedOperation( "clearTags" );
    }

    @Override
    public void setWeight( byte weight )
            throws SchedulerException
    {
        throwsNotSupportedOperation( "setWeight" );
    }

    @Override
    public void setMetadata( String metadata )
            throws SchedulerException
    {
        throwsNotSupportedOperation( "setMetadata" );
    }

    @Override
    public void setUndoLimit( int undoLimit )
            throws SchedulerException
    {
        throwsNotSupportedOperation( "setUndoLimit" );
    }

    @Override
    public void setModel( String model )
            throws SchedulerException
    {
        throwsNotSupportedOperation( "setModel" );
    }

    @Override
    public void undo()
            throws SchedulerException
    {
        throwsNotSupportedOperation( "undo" );
    }

    @Override
    public void undo( long delayBeforeStartMsec )
            throws SchedulerException
    {
        throwsNotSupportedOperation( "undo" );
    }
}
