/*
 * Supplies the ExchangeObjectFactory base with what it needs to manage the system task object: the
 * class, namespace and name it is registered under, a fresh default instance, and a created flag.
 * The flag is static, so every instance of this factory shares one value.
 */
package com.alvitra.sef.scheduler.trigger;

import com.alvitra.sef.mf.admin.ExchangeObjectFactory;

public class SystemTaskFactory extends ExchangeObjectFactory<SystemTaskImpl>
{
    public static final String
        OBJECT_NAMESPACE = "/sys/task",
        OBJECT_NAME = "SystemTask";

    private static boolean isCreated = false;

    @Override
    protected boolean isCreated() { return isCreated; }

    @Override
    protected void setCreated(boolean isCreated) {SystemTaskFactory.isCreated = isCreated;}

    @Override
    protected SystemTaskImpl createDefaultObject() { return (new SystemTaskImpl()); }

    @Override
    protected Class getObjectClass() { return (SystemTaskImpl.class); }

    @Override
    protected String getObjectNamespace() { return (OBJECT_NAMESPACE); }

    @Override
    protected String getObjectName() { return (OBJECT_NAME); }
}
