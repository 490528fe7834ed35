package com.alvitra.sef.scheduler;

import com.alvitra.omf.java.Utils;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;
import com.alvitra.sef.dispatcher.EventTaskEventTriggerImpl;
import com.alvitra.sef.enums.DispatchMode;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;

/**
 * Event trigger that runs its script whenever a Scheduler event matching its selector is raised,
 * either within the process or globally, depending on the event scope.
 */
public class EventTaskTrigger extends AbstractSchedulerObject
{
    String jobName;
    String listName;
    String taskName;
    String nodeName;
    String userName;
    EventScope eventScope = EventScope.OBSERVABLE;
    DispatchMode dispatchMode = DispatchMode.ASYNC;
    String script;
    /**
     * Not copied by the copy constructor, so a copy always starts disabled.
     */
    boolean enabled = false;

    /**
     * Runtime trigger and consumer exist only while enabled; they are transient, so a stored
     * trigger is rebuilt by enableOnInit after load.
     */
    private transient EventTaskEventTriggerImpl eventTrigger;
    private transient EventConsumer eventConsumer;

    EventTaskTrigger( String name, String author )
    {
        super( name, author );
    }


    /**
     * Copies every filter, scope, mode and script from the other trigger but not its enabled flag
     * or runtime objects.
     */
    EventTaskTrigger( String name, EventTaskTrigger other, String owner )
    {
        super( name, other, owner );
        jobName = other.jobName;
        listName = other.listName;
        taskName = other.taskName;
        nodeName = other.nodeName;
        userName = other.userName;
        eventScope = other.eventScope;
        dispatchMode = other.dispatchMode;
        script = other.script;
    }


    @Override
    protected void checkNameUniqueness( String name )
        throws SchedulerException
    {
        // Checks against all triggers known to the scheduler, so the name must be unique among
        // every trigger kind.
        if ( scheduler.existsTrigger( name ) )
            throw new SchedulerException( 6122, toLogNameWithPrefix() + " already exists." );
    }


    /**
     * Returns the name of the job for the trigger to filter Scheduler events by.
     * If {@link #getJobName()} returns {@code null} then job name in not part of the selector
     * expression for the trigger.
     *
     * @return name of the job to filter events by, may be null, defaults to {@code null}.
     */
    public String getJobName()
    {
        return jobName;
    }


    /**
     * Sets name of the job for the trigger to filter Scheduler events by.
     * If {@code null} then job name is not part of the selector expression for the trigger.
     *
     * @param jobName The job name if the trigger on is filtered on this name, may be null, default is {@code null}.
     *
     * @throws SchedulerException if the trigger is enabled.
     */
    synchronized
    public void setJobName( String jobName )
        throws SchedulerException
    {
        checkDisabled();

        if ( !Utils.equalsNullSafe( this.jobName, jobName ) )
        {
            this.jobName = jobName;
            updateInStorage();
        }
    }


    /**
     * Returns name of the Task List for the trigger to filter Scheduler events by.
     * If this methods returns {@code null} then Task List name is not part of the selector
     * expression for the trigger.
     *
     * @return name of the Task List to filter events by, may be null, defaults to {@code null}.
     */
    public String getListName()
    {
        return listName;
    }


    /**
     * Sets name of the Task List for the trigger to filter Scheduler events by.
     * If {@code null} or not set then Task List name is not part of the selector expression for the trigger.
     *
     * @param listName The Task List name if the trigger on is filtered on this name, may be null, default is {@code null}.
     *
     * @throws SchedulerException if the event trigger is enabled.
     */
    synchronized
    public void setListName( String listName )
        throws SchedulerException
    {
        checkDisabled();

        if ( !Utils.equalsNullSafe( this.listName, listName ) )
        {
            this.listName = listName;
            updateInStorage();
        }
    }


    /**
     * Returns name of the Task for the trigger to filter Scheduler events by.
     * If this method returns {@code null} then Task name is not part of the selector
     * expression for the trigger.
     *
     * @return name of the Task to filter events by, may be null, defaults to {@code null}.
     */
    public String getTaskName()
    {
        return taskName;
    }


    /**
     * Sets name of the Task for the trigger to filter Scheduler events by.
     *
     * @param taskName The Task name if the trigger on is filtered on this name, may be null, default is {@code null}.
     *
     * @throws SchedulerException if the event trigger is enabled.
     */
    synchronized
    public void setTaskName( String taskName )
        throws SchedulerException
    {
        checkDisabled();

        if ( !Utils.equalsNullSafe( this.taskName, taskName ) )
        {
            this.taskName = taskName;
            updateInStorage();
        }
    }


    /**
     * Returns name of the Node for the trigger to filter Scheduler events by.
     * If this methods returns {@code null} then Node name is not part of the selector
     * expression for the trigger.
     *
     * @return name of the Node in which Task is executed to filter events by, may be null, defaults to {@code null}.
     */
    public String getNodeName()
    {
        return nodeName;
    }


    /**
     * Sets name of the Node for the trigger to filter Scheduler events by.
     *
     * @param nodeName The Node name if the trigger on is filtered on this name, may be null, default is {@code null}.
     *
     * @throws SchedulerException if the event trigger is enabled.
     */
    synchronized
    public void setNodeName( String nodeName )
        throws SchedulerException
    {
        checkDisabled();

        if ( !Utils.equalsNullSafe( this.nodeName, nodeName ) )
        {
            this.nodeName = nodeName;
            updateInStorage();
        }
    }


    /**
     * Returns name of the user for the trigger to filter Scheduler events by.
     * If this methods returns {@code null} then user name is not part of the selector
     * expression for the trigger.
     *
     * @return name of the user to filter events by, may be null, defaults to {@code null}.
     */
    public String getUserName()
    {
        return userName;
    }


    /**
     * Sets the name of the user for the trigger to filter Scheduler events by.
     *
     * @param userName The user name if the trigger is filtered on this name, maybe null, default is {@code null}.
     *
     * @throws SchedulerException if the trigger is enabled.
     */
    synchronized
    public void setUserName( String userName )
        throws SchedulerException
    {
        checkDisabled();

        if ( !Utils.equalsNullSafe( this.userName, userName ) )
        {
            this.userName = userName;
            updateInStorage();
        }
    }


    public EventScope getEventScope()
    {
        return eventScope;
    }


    /**
     * Sets the scope of event to catch
     *
     * @param eventScope New value of the event scope.
     *
     * @throws SchedulerException if the trigger is enabled or arguments are incorrect.
     */
    synchronized
    public void setEventScope( EventScope eventScope )
        throws SchedulerException
    {
        checkDisabled();

        // Only OBSERVABLE and GLOBAL pass; any other scope, null included, is rejected before the
        // stored value changes.
        if ( eventScope != EventScope.OBSERVABLE  &&  eventScope != EventScope.GLOBAL )
            throw new SchedulerException( 6017, "Trigger cannot have '" + eventScope + "' event scope." );

        if ( this.eventScope != eventScope )
        {
            this.eventScope = eventScope;
            updateInStorage();
        }
    }


    public DispatchMode getDispatchMode()
    {
        return dispatchMode;
    }


    /**
     * Sets the dispatch mode for the event trigger. {@link DispatchMode#DIRECT} makes the trigger
     * consume events synchronously, any other mode makes it use an asynchronous consumer.
     *
     * @param dispatchMode a dispatch mode value being set for trigger, cannot be {@code null}.
     *
     * @throws SchedulerException if the trigger is enabled or the dispatch mode is {@code null}.
     */
    synchronized
    public void setDispatchMode( DispatchMode dispatchMode )
        throws SchedulerException
    {
        checkDisabled();

        if ( dispatchMode == null )
            throw new SchedulerException( 6004, "Dispatch mode is null." );

        if ( this.dispatchMode != dispatchMode )
        {
            this.dispatchMode = dispatchMode;
            updateInStorage();
        }
    }


    public String getScript()
    {
        return script;
    }


    /**
     * Sets the trigger script.
     *
     * @param script New value of the script for the trigger.
     *
     * @throws SchedulerException if the trigger is enabled.
     */
    synchronized
    public void setScript( String script )
        throws SchedulerException
    {
        checkDisabled();

        // A null current script is always overwritten and persisted, even when the new value is
        // also null.
        if ( this.script == null  ||  !this.script.equals( script ) )
        {
            this.script = script;
            updateInStorage();
        }
    }


    public boolean isEnabled()
    {
        return enabled;
    }


    /**
     * Enables this event trigger and registers a consumer for Scheduler events matching the
     * trigger's selector. In case of success {@link #isEnabled()} returns {@code true} and further
     * modification to the trigger are not allowed.
     *
     * @throws SchedulerException operation failed.
     */
    synchronized
    public void enable()
            throws SchedulerException
    {
        // Enabling twice is a no-op; enabled is set only after doEnable succeeds, so a failure
        // leaves the trigger disabled and unsaved.
        if ( !enabled )
        {
            doEnable();
            enabled = true;
            updateInStorage();
        }
    }


    /**
     * Used at load time when the stored flag already says enabled; on failure the flag is cleared
     * and persisted so the next load does not retry, and the error is rethrown.
     */
    void enableOnInit()
            throws SchedulerException
    {
        try
        {
            doEnable();
        }
        catch ( SchedulerException e )
        {
            enabled = false;
            updateInStorage();

            throw e;
        }
    }


    void doEnable()
            throws SchedulerException
    {
        // The definition is built from the current fields, which cannot change while enabled, so
        // it stays in step with the consumer selector.
        eventTrigger = new EventTaskEventTriggerImpl( createDefinition(), scheduler.getComponent(), AbstractRuntimeFactory.getContext() );

        // An invalid definition is reported with the trigger's own last error instead of being
        // enabled.
        if ( eventTrigger.getState() == EventTriggerState.INVALID )
            throw new SchedulerException( 6026, "Enabling " + toLogNameWithPrefix() + " failed.\nCause: " + eventTrigger.getLastError() );

        eventTrigger.enable();

        // The trigger is enabled before the consumer exists, so no event reaches the listener with
        // a null eventTrigger.
        createEventConsumer( getName() + "_Consumer", "event.Scheduler", createEventSelector() );
    }


    private EventTriggerDefinition createDefinition()
        throws SchedulerException
    {
        EventTriggerDefinition result = new EventTriggerDefinition();
        try
        {
            result.setName( getName() );
            result.setTriggerScript( script );
            result.setActionableEventId( "event.Scheduler" );
            result.setEventScope( eventScope );
            result.setAutoEnable( true );

            return result;
        }
        catch ( Exception ex )
        {
            // A SchedulerException passes through unchanged; anything else is wrapped with code
            // 6026.
            if ( ex instanceof SchedulerException )
                throw (SchedulerException) ex;
            else
                throw new SchedulerException( 6026, "Creation of event trigger definition failed.", ex );
        }
    }


    private void createEventConsumer( String name, String eventId, String eventSelector )
            throws SchedulerException
    {
        try
        {
            // DIRECT consumes on the raising thread; every other mode gets an async consumer that
            // must be started before it delivers.
            if ( dispatchMode == DispatchMode.DIRECT )
            {
                eventConsumer = scheduler.createEventConsumer( name, new Listener(), eventId, eventSelector, eventScope );
            }
            else
            {
                eventConsumer = scheduler.createEventAsyncConsumer( name, new Listener(), eventId, eventSelector, eventScope );
                ( (EventAsyncConsumer) eventConsumer ).start();
            }
            scheduler.completeSinkEventFlow( eventConsumer, this );
        }
        catch ( Exception ex )
        {
            throw new SchedulerException( 6011, "Enabling trigger failed.", ex );
        }
    }


    /**
     * Empty and null filters are both left out; with no filters the result is null and the
     * consumer matches every Scheduler event. Example: listName=L and userName=U give
     * "listName='L' AND userName='U'".
     */
    private String createEventSelector()
    {
        StringBuilder builder = new StringBuilder();
        if ( listName != null  &&  !listName.isEmpty() )
            addSelectorItem( builder, "listName", listName );
        if ( taskName != null  &&  !taskName.isEmpty() )
            addSelectorItem( builder, "taskName", taskName );
        if ( nodeName != null  &&  !nodeName.isEmpty() )
            addSelectorItem( builder, "nodeName", nodeName );
        if ( jobName != null  &&  !jobName.isEmpty() )
            addSelectorItem( builder, "jobName", jobName );
        if ( userName != null  &&  !userName.isEmpty() )
            addSelectorItem( builder, "userName", userName );

        return builder.length() == 0 ? null : builder.toString();
    }


    private static void addSelectorItem( StringBuilder builder, String name, String value )
    {
        // Items are joined with AND, so an event must match every set filter.
        if ( builder.length() != 0 )
            builder.append( " AND " );
        // quotes inside the value are doubled so it stays a single string literal
        builder.append( name ).append( "='" ).append( value.replace( "'", "''" ) ).append( "'" );
    }


    /**
     * Runs the trigger script for each event and always raises an acknowledgement, carrying the
     * failure if the script threw.
     */
    private class Listener
        implements FabricEventListener
    {
        @Override
        public void onEvent( ImmutableEventDatagram event )
                throws FabricEventException
        {
            // The cast assumes only Scheduler events arrive, since the consumer subscribes to
            // event.Scheduler only.
            SchedulerEvent schedulerEvent = (SchedulerEvent) event;
            Throwable processingException = null;
            try
            {
                eventTrigger.onEvent( event );
            }
            catch ( Throwable exception )
            {
                if ( exception instanceof FabricEventException )
                    processingException = ((FabricEventException) exception).getCause() != null ? ((FabricEventException) exception).getCause() : (FabricEventException) exception;
                else
                    processingException = exception;
            }

            try
            {
                // The acknowledgement is sent even when processing failed, so the raiser is never
                // left waiting.
                AcknowledgementEvent ackEvent = EventDatagramFactory.getInstance().createAcknowledgement( schedulerEvent, true );
                if ( processingException != null )
                    ackEvent.setData( processingException );

                // Raised in the same scope as the trigger listens in.
                scheduler.raiseAcknowledgement( ackEvent, eventScope );
            }
            catch ( Exception exception )
            {
                // Only acknowledgement failures propagate to the dispatcher; script failures
                // travel inside the acknowledgement.
                if ( exception instanceof FabricEventException )
                    throw (FabricEventException) exception;
                else
                    throw new FabricEventException( exception );
            }
        }
    }


    public synchronized String getEventSelector()
        throws SchedulerException
    {
        // While enabled, reports the selector the live consumer uses; otherwise the one that would
        // be built now.
        return eventConsumer != null ? eventConsumer.getEventSelector() : createEventSelector();
    }


    public void disable()
    {
        doDisable();
    }


    synchronized
    boolean doDisable()
    {
        // Returns false when already disabled, so callers can tell whether anything was torn down.
        if ( enabled )
        {
            if ( eventTrigger != null )
            {
                // The trigger is disabled before the consumer is closed; both references are
                // cleared so a later enable builds fresh ones.
                eventTrigger.disable();
                eventTrigger = null;
            }
            if ( eventConsumer != null )
            {
                eventConsumer.close();
                eventConsumer = null;
            }

            enabled = false;
            updateInStorage();

            return true;
        }
        else
            return false;
    }


    @Override
    protected void checkDisabled()
        throws SchedulerException
    {
        // Every setter calls this first, so filters cannot change under a live consumer.
        if ( enabled )
            throw new SchedulerException( 6123, toLogNameWithPrefix() + " is enabled and cannot be changed." );
    }


    @Override
    protected void doUpdateInStorage()
    {
        scheduler.update( this );
    }


    @Override
    public String toString()
    {
        return getName() + "(" + super.toString() + ")";
    }


    @Override
    String toLogNameWithPrefix()
    {
        return toLogNameWithPrefix( getName() );
    }


    static String toLogNameWithPrefix( String name )
    {
        return "Event Task Trigger " + toLogName( name );
    }
}
