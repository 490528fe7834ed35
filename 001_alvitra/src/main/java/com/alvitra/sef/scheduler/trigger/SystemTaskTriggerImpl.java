/*
 * Plain data record for one system task trigger: the script, job, task, node and user it involves,
 * with its event scope and dispatch mode; cloning comes from CloneableDataObject.
 */
package com.alvitra.sef.scheduler.trigger;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.enums.DispatchMode;
import com.alvitra.sef.enums.EventScope;

public class SystemTaskTriggerImpl extends CloneableDataObject
{
    public String            name;
    public String            script;
    public String            jobName;
    public String            taskName;
    public String            nodeName;
    public String            userName;
    public EventScope        eventScope;
    public DispatchMode      dispatchMode;

    /**
     * A new trigger starts disabled until a caller sets this.
     */
    public boolean           enabled = false;
}
