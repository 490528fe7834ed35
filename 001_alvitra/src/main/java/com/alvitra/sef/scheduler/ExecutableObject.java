/*
 * Declares the contract for executable scheduler objects: task window settings, resumption control
 * by task state, named properties, tags, metadata, and queries for end time and expiration date.
 * The mutators declare SchedulerException so that an implementation can refuse a change.
 */
package com.alvitra.sef.scheduler;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface ExecutableObject
        extends SchedulerObject
{
    /**
     * setTaskWindow declares no checked exception, while setting the window unit may throw
     * SchedulerException.
     */
    public void setTaskWindow( long taskWindow );

    public void setTaskWindowUnit( TimeUnit taskWindowUnit )
            throws SchedulerException;

    public void enableResumptionOn( TaskState taskState )
            throws SchedulerException;

    public void enableResumptionTotally()
            throws SchedulerException;

    public void disableResumptionOn( TaskState taskState )
            throws SchedulerException;

    public void disableResumptionTotally()
            throws SchedulerException;

    public void putProperty( String name, Object value )
            throws SchedulerException;

    public void removeProperty( String name )
            throws SchedulerException;

    public void clearProperties()
            throws SchedulerException;

    public Object existsProperty( String name );

    public Object getProperty( String name );

    public Object getPropertyResolved( String name );

    public Map<String, Object> getProperties();

    /**
     * Properties are exposed both as a map and as a list of entries.
     */
    public List<Map.Entry<String, Object>> getPropertyList();

    public void addTag( String tag )
            throws SchedulerException;

    public void removeTag( String tag )
            throws SchedulerException;

    public void clearTags()
            throws SchedulerException;

    public boolean existsTag( String tag );

    public List<String> listTags();

    public String getMetadata();

    public void setMetadata( String metadata )
            throws SchedulerException;

    public Long getEndTimeMsec();

    public Date getExpirationDate();
}
