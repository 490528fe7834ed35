package com.alvitra.sef.scheduler;

import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The abstract class for executable objects.
 */
public abstract class AbstractExecutableObject extends AbstractSchedulerObject implements ExecutableObject
{
    protected HashMap<String,Object> properties;
    protected HashSet<String> tags;
    protected Boolean autoComplete = true;
    protected String metadata;

    protected transient FabricThread thread;
    protected transient Long endTimeMsec;

    // Resumption state flags.
    protected static final byte EXPIRED = 1;
    protected static final byte FAILED = 2;
    protected static final byte INTERRUPTED = 4;
    protected static final byte EXCEPTION = 8;
    protected static final byte ALL = 127;


    /**
     * Constructor for the {@code AbstractExecutableObject}.
     *
     * @param objectType the object type.
     * @param displayType the object display type.
     */
    protected AbstractExecutableObject(String objectType, String displayType)
    {
        super(objectType, displayType);
    }

    /**
     * Clone constructor for the {@code AbstractExecutableObject}.
     *
     * @param other the object to copy.
     * @param name the object name.
     */
    protected AbstractExecutableObject(String name, AbstractExecutableObject other, String objectType)
    {
        super(name, other, objectType);
        copyFields(other);
    }

    /**
     * Clone constructor for the {@code AbstractExecutableObject}.
     *
     * @param other the object to copy.
     */
    protected AbstractExecutableObject(AbstractExecutableObject other)
    {
        super(other);
        copyFields(other);
        // Only this full copy constructor shares the running thread and end time. The named clone
        // and update copy just the persistent fields.
        thread = other.thread;
        endTimeMsec = other.endTimeMsec;
    }

    /**
     * Updates this object from a valid {@code other}.
     *
     * @param other the source object.
     * @throws SchedulerException
     */
    protected void update(AbstractExecutableObject other) throws SchedulerException
    {
        super.update(other);
        copyFields(other);
    }

    /**
     * Copies the fields from {@code other}.
     *
     * @param other the other object.
     */
    private void copyFields(AbstractExecutableObject other)
    {
        // Map and set are copied so the copies do not share mutable state; null stays null.
        properties = other.properties != null ? new HashMap<>(other.properties) : null;
        tags = other.tags != null ? new HashSet<>(other.tags) : null;
        autoComplete = other.autoComplete;
        metadata = other.metadata;
    }

    @Override
    protected boolean checkOnLoad(OldFormatVersion oldFormatVersion) throws SchedulerException
    {
        // True means the loaded object was changed and presumably needs saving, which includes
        // filling a missing autoComplete.
        boolean result = super.checkOnLoad(oldFormatVersion);

        if (autoComplete == null)
        { // Loaded objects may have no autoComplete value...
            autoComplete = true;
            result = true;
        }

        return result;
    }

    @Override
    public synchronized void setTaskWindow(long taskWindow)
    {
        doSetTaskWindow(taskWindow);
        onUpdate();
    }

    /**
     * Sets the executable object's task window.
     *
     * @param taskWindow the task window.
     */
    protected abstract void doSetTaskWindow(long taskWindow);

    @Override
    public synchronized void setTaskWindowUnit(TimeUnit timeUnit) throws SchedulerException
    {
        checkTaskWindowUnit(timeUnit);
        doSetTaskWindowUnit(timeUnit);
        onUpdate();
    }

    /**
     * Checks the task window unit.
     *
     * @param timeUnit the task window unit.
     * @throws SchedulerException
     */
    protected void checkTaskWindowUnit(TimeUnit timeUnit) throws SchedulerException
    {
        if (timeUnit == null)
            throw new SchedulerException(6004, "Task window unit is null."); //$NON-NLS-1$
    }

    /**
     * Sets the executable object's task window unit.
     *
     * @param timeUnit the task window unit.
     */
    protected abstract void doSetTaskWindowUnit(TimeUnit timeUnit);

    @Override
    public synchronized void enableResumptionOn(TaskState state) throws SchedulerException
    {
        doEnableResumptionOn(getResumptionState(state));
        onUpdate();
    }

    /**
     * Enables the executable object's resumption capabilities on a given state.
     *
     * @param state the byte corresponding to the executable object state.
     *
     * @see TaskState
     */
    protected abstract void doEnableResumptionOn(byte state);

    @Override
    public synchronized void enableResumptionTotally() throws SchedulerException
    {
        doEnableResumptionTotally();
        onUpdate();
    }

    /**
     * Enables the executable object's resumption capabilities.
     *
     * @see TaskState
     */
    protected abstract void doEnableResumptionTotally();

    @Override
    public synchronized void disableResumptionOn(TaskState state) throws SchedulerException
    {
        doDisableResumptionOn(getResumptionState(state));
        onUpdate();
    }

    /**
     * Disables the executable object's resumption capabilities on a given state.
     *
     * @param state the byte corresponding to the executable object state.
     *
     * @see TaskState
     */
    protected abstract void doDisableResumptionOn(byte state);

    @Override
    public synchronized void disableResumptionTotally() throws SchedulerException
    {
        doDisableResumptionTotally();
        onUpdate();
    }

    /**
     * Disables the executable object's resumption capabilities.
     *
     * @see TaskState
     */
    protected abstract void doDisableResumptionTotally();

    /**
     * Returns the byte for the state if {@code state} is valid.
     *
     * @param state the task state.
     * @return the byte for the state, if {@code state} is valid.
     * @throws SchedulerException if {@code state} is not valid.
     *
     * @see TaskState
     */
    protected static byte getResumptionState(TaskState state) throws SchedulerException
    {
        byte value = convertState(state);
        if (value == -1)
        {
            throw new SchedulerException(6007, "State '" + state + "' is not supported for 'ResumeOn' parameter."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        return value;
    }

    /**
     * Maps each interrupted or expired variant onto one flag. Any other state yields -1, which
     * getResumptionState rejects.
     */
    protected static byte convertState(TaskState state)
    {
        switch (state)
        {
            case EXPIRED_INCOMPLETE:
            case EXECUTION_EXPIRED:
                return EXPIRED;

            case INTERRUPTED_INCOMPLETE:
            case EXECUTION_INTERRUPTED:
                return INTERRUPTED;

            case FAILED:
                return FAILED;

            case EXECUTION_EXCEPTION:
                return EXCEPTION;

            default:
                break;
        }

        return -1;
    }

    @Override
    public synchronized void putProperty(String key, Object value) throws SchedulerException
    {
        // Only primitive wrappers, String and byte arrays are accepted; a null value always fails
        // this check.
        if (!(value instanceof Boolean) &&
                !(value instanceof Character) &&
                !(value instanceof Byte) &&
                !(value instanceof Short) &&
                !(value instanceof Integer) &&
                !(value instanceof Long) &&
                !(value instanceof Float) &&
                !(value instanceof Double) &&
                !(value instanceof String) &&
                !(value instanceof byte[]))
        {
            throw new SchedulerException(6007, "Value for property '" + key + "' has invalid type."); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // onUpdate fires only on a real change. Putting an equal value again does nothing.
        if ((properties == null) || !properties.containsKey(key) || !Objects.equals(properties.get(key), value))
        {
            initProperties();
            properties.put(key, value);
            onUpdate();
        }
    }

    @Override
    public synchronized void removeProperty(String key) throws SchedulerException
    {
        // A key mapped to null is not reported as removed. The map goes back to null when it
        // becomes empty, so "no properties" is always stored as null.
        if ((properties != null) && (properties.remove(key) != null))
        {
            if (properties.isEmpty())
                properties = null;
            onUpdate();
        }
    }

    @Override
    public synchronized void clearProperties() throws SchedulerException
    {
        if (properties != null)
        {
            properties.clear();
            properties = null;
            onUpdate();
        }
    }

    @Override
    public synchronized Object existsProperty(String key)
    {
        return (properties != null) && properties.containsKey(key);
    }

    @Override
    public synchronized Object getProperty(String key)
    {
        return properties != null ? properties.get(key) : null;
    }

    @Override
    public synchronized Object getPropertyResolved(String key)
    {
        // Without a scheduler nothing is resolved and null is returned, even if the property
        // exists.
        if ((properties == null) || (scheduler == null))
        {
            return null;
        }

        Object value = properties.get(key);

        if (value instanceof String)
        {
            // A string is first tried as a metaset name. If it is still a string afterwards, it is
            // resolved through the scheduler.
            value = resolveMetaset((String)value);
        }

        if (value instanceof String)
        {
            value = scheduler.resolveValue((String)value);
        }

        return value;
    }

    /**
     * Resolves the metaset named {@code metasetName}.
     *
     * @param metasetName the metaset name.
     * @return the metaset value.
     *
     * @see Metaset
     */
    protected abstract Object resolveMetaset(String metasetName);

    public synchronized List<String> listProperties()
    {
        return (properties != null ? new ArrayList<>(properties.keySet()) : new ArrayList<String>());
    }

    @Override
    public synchronized Map<String,Object> getProperties()
    {
        return (properties != null ? new HashMap<>(properties) : new HashMap<String,Object>());
    }

    @Override
    public synchronized List<Map.Entry<String,Object>> getPropertyList()
    {
        return (properties != null ? new ArrayList<>(properties.entrySet()) : new ArrayList<Map.Entry<String,Object>>());
    }

    private synchronized void initProperties()
    {
        if (properties == null)
        {
            properties = new HashMap<>();
        }
    }

    @Override
    public synchronized void addTag(String tag) throws SchedulerException
    {
        checkReservedTag(tag);

        if ((tags == null) || !tags.contains(tag))
        {
            initTags();
            tags.add(tag);
            onUpdate();
        }
    }

    /**
     * Adds a new tag on this object without check.
     *
     * @param tag the tag to add.
     */
    protected void doAddTag(String tag)
    {
        if ((tags == null) || !tags.contains(tag))
        {
            initTags();
            tags.add(tag);
            onUpdate();
        }
    }

    @Override
    public synchronized void removeTag(String tag) throws SchedulerException
    {
        checkReservedTag(tag);

        if ((tags != null) && tags.remove(tag))
        {
            checkEmptyTags();
            onUpdate();
        }
    }

    @Override
    public synchronized void clearTags() throws SchedulerException
    {
        if (tags != null)
        {
            // Only unreserved tags are removed; reserved ones survive clearing. The variable name
            // describes the opposite of what it holds.
            if (canHaveReservedTags())
            {
                List<String> cannotBeRemovedTags = tags.stream()
                                                       .filter(this::isUnreservedTag)
                                                       .collect(Collectors.toList());
                cannotBeRemovedTags.forEach(tags::remove);
                checkEmptyTags();
            }
            else
            {
                tags.clear();
                tags = null;
            }
            onUpdate();
        }
    }

    @Override
    public synchronized boolean existsTag(String tag)
    {
        return (tags != null) && tags.contains(tag);
    }

    @Override
    public synchronized List<String> listTags()
    {
        return (tags != null ? new ArrayList<>(tags) : new ArrayList<String>());
    }

    /**
     * Keeps empty tag sets stored as null. The caller must ensure tags is non-null.
     */
    private void checkEmptyTags()
    {
        if (tags.isEmpty())
        {
            tags = null;
        }
    }

    /**
     * Checks whether the tag to add to object has a reserved tag name.
     *
     * @param tag the tag which is possible to reserved tag.
     * @throws SchedulerException if the tag has a reserved tag name.
     */
    protected void checkReservedTag(String tag) throws SchedulerException
    {
    }

    /**
     * Tests whether this executable object can contain reserved tags.
     *
     * @return {@code true} if this executable object can contain reserved tags, {@code false} otherwise.
     */
    protected boolean canHaveReservedTags()
    {
        return false;
    }

    /**
     * Tests whether the tag is not a reserved tag.
     *
     * @param tag a tag.
     * @return {@code true} if the tag is not a reserved tag, {@code false} otherwise.
     */
    protected boolean isUnreservedTag(String tag)
    {
        return true;
    }

    private synchronized void initTags()
    {
        if (tags == null)
        {
            tags = new HashSet<>();
        }
    }

    /**
     * Sets the executable object autocompletion.
     *
     * @param autoComplete an autocompletion boolean.
     */
    protected synchronized void setAutoComplete(boolean autoComplete)
    {
        doSetAutoComplete(autoComplete);
        onUpdate();
    }

    /**
     * Tests whether the executable object can be completed atomatically.
     *
     * @return {@code true} if the executable object can be completed atomatically, {@code false} otherwise.
     */
    public boolean isAutoComplete()
    {
        // Unboxes the value, so it would throw if autoComplete were null; checkOnLoad fills in a
        // null after loading.
        return autoComplete;
    }

    /**
     * Sets the executable object autocompletion without check.
     *
     * @param autoComplete an autocompletion boolean.
     */
    protected void doSetAutoComplete(boolean autoComplete)
    {
        this.autoComplete = autoComplete;
    }

    /**
     * Tests whether the executable object has been completed manually.
     *
     * @return {@code true} if the executable object has been completed manually, {@code false} otherwise.
     */
    protected boolean isManuallyCompleted()
    {
        return !isAutoComplete();
    }

    @Override
    public String getMetadata()
    {
        return metadata;
    }

    @Override
    public synchronized void setMetadata(String metadata) throws SchedulerException
    {
        doSetMetadata(metadata);
        onUpdate();
    }

    /**
     * Sets the executable object matadata without check.
     *
     * @param metadata the metadata to set.
     */
    protected void doSetMetadata(String metadata)
    {
        this.metadata = metadata;
    }

    @Override
    public Long getEndTimeMsec()
    {
        return endTimeMsec;
    }

    @Override
    public Date getExpirationDate()
    {
        // Both null and -1 mean no expiration date.
        return endTimeMsec != null && (endTimeMsec != -1L) ? new Date(endTimeMsec) : null;
    }

    /**
     * Prepares the executable object for a direct execution.
     *
     * @param metaset the metaset.
     * @param userName the user name.
     * @param mode the execution mode.
     * @param startTime the execution start time.
     * @param untilTime the until time.
     * @param clearUntilTime the until time clearing condition.
     * @throws SchedulerException if the preparation fails.
     *
     * @see Execution
     * @see Metaset
     */
    protected void prepareExecution(Metaset metaset, String userName, ExecutionMode mode, Date startTime, Date untilTime, boolean clearUntilTime) throws SchedulerException
    {
        // The order matters: the mode is defaulted and validated before any state is set. Running
        // is marked last, after the thread is recorded.
        checkEnabled();
        checkNotRunning();

        mode = initExecutionMode(mode);

        setExecutionMetaset(metaset);
        setUntilTime(untilTime, clearUntilTime);
        initExecutionContext();
        initExecutionInstance(userName, mode, startTime);
        setExecutionThread();
        setRunning();
    }

    ExecutionMode initExecutionMode(ExecutionMode mode) throws SchedulerException
    {
        if (mode == null)
        {
            mode = getDirectMode();
        }

        checkExecutionMode(mode);

        return mode;
    }

    private void initExecutionInstance(String userName, ExecutionMode mode, Date startTime) throws SchedulerException
    {
        if (startTime == null)
        {
            startTime = new Date();
        }

        createExecutionInstance(userName, mode, startTime);
    }

    /**
     * Sets a dedicated thread for the execution context.
     */
    protected void setExecutionThread()
    {
        // The thread is recorded only if the current thread is a registered FabricThread;
        // otherwise the previous value is kept.
        FabricThread thread = FabricThreadManager.getInstance().lookupThread(Thread.currentThread().getId());
        if (thread != null)
            doSetThread(thread);
    }

    /**
     * Executes the executable object in the same thread.
     *
     * @param listener the execution listener.
     * @return the executable compartment state.
     *
     * @see ExecutionListener
     */
    protected abstract TaskListState executeDirect(ExecutionListener listener);

    /**
     * Stops the executable object.
     *
     * @throws SchedulerException if the executable object cannot be stopped.
     */
    protected void stop() throws SchedulerException
    {
        // Stops only the thread recorded by setExecutionThread; nothing happens if none was
        // recorded.
        if (thread != null)
        {
            thread.stop();
        }
    }

    /**
     * Sets the current thread of the executable object.
     *
     * @param thread the thread to set.
     *
     * @see FabricThread
     */
    protected void doSetThread(FabricThread thread)
    {
        this.thread = thread;
    }

    /**
     * Returns the execution mode for a direct execution.
     *
     * @return the execution mode for a direct execution.
     *
     * @see ExecutionMode
     */
    protected abstract ExecutionMode getDirectMode();

    /**
     * Returns a unique identifier of the current execution.
     *
     * @return a unique identifier of the current execution.
     *
     * @see UUID
     */
    protected abstract UUID getEID();

    /**
     * Checks that the executable object is enabled.
     *
     * @throws SchedulerException if the executable object is not enabled.
     */
    protected abstract void checkEnabled() throws SchedulerException;

    /**
     * Checks that the executable object is disabled.
     *
     * @throws SchedulerException if the executable object is not disabled.
     */
    @Override
    protected abstract void checkDisabled() throws SchedulerException;

    /**
     * Tests whether the executable object is running.
     *
     * @return {@code true} if the executable object is running, {@code false} otherwise.
     */
    protected abstract boolean isRunning();

    /**
     * Checks that the executable object is not running.
     *
     * @throws SchedulerException if the executable object is running.
     */
    protected abstract void checkNotRunning() throws SchedulerException;

    /**
     * Sets the executable object as running.
     */
    protected abstract void setRunning();

    /**
     * Sets the executable object as not running.
     */
    protected abstract void setNotRunning();

    /**
     * Checks whether the execution mode is supported by this executable object.
     *
     * @param mode the execution mode.
     * @throws SchedulerException if the execution mode is not supported.
     *
     * @see ExecutionMode
     */
    protected abstract void checkExecutionMode(ExecutionMode mode) throws SchedulerException;

    /**
     * Sets a metaset as execution metaset.
     *
     * @param metaset the metaset to set.
     * @throws SchedulerException if the metaset cannot be set.
     *
     * @see Metaset
     */
    protected abstract void setExecutionMetaset(Metaset metaset) throws SchedulerException;

    /**
     * Sets the until time.
     *
     * @param untilTime the until time to set.
     * @param clearUntilTime the until time clearing condition.
     * @throws SchedulerException if the until time cannot be set.
     */
    protected abstract void setUntilTime(Date untilTime, boolean clearUntilTime) throws SchedulerException;

    /**
     * Initializes the execution context.
     *
     * @throws SchedulerException if for whatever reason the execution context cannot be initialized.
     */
    protected abstract void initExecutionContext() throws SchedulerException;

    /**
     * Creates the execution instance.
     *
     * @param userName the user name.
     * @param mode the execution mode.
     * @param startTime the start time.
     * @throws SchedulerException if the execution instance cannot be created.
     *
     * @see ExecutionMode
     */
    protected abstract void createExecutionInstance(String userName, ExecutionMode mode, Date startTime) throws SchedulerException;
}
