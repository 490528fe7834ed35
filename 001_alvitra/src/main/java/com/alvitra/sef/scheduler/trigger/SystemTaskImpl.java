/*
 * Holds the system task's triggers keyed by string; only same-package code can construct it.
 */
package com.alvitra.sef.scheduler.trigger;

import java.util.Map;

public class SystemTaskImpl
{
    public Map<String,SystemTaskTriggerImpl> triggers;

    SystemTaskImpl() {}
}
