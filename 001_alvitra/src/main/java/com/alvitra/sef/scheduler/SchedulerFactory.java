package com.alvitra.sef.scheduler;

import com.alvitra.sef.mf.admin.ExchangeObjectFactory;

/**
 * Factory for the runtime scheduler object.
 */
public class SchedulerFactory
    extends ExchangeObjectFactory<SchedulerImpl> {

    /**
     * The flag is static, so the created state is shared by every factory instance in the class
     * loader rather than held by one instance.
     */
    private static boolean isCreated = false;

    /**
     * return the flag indicating if the object has been created.
     *
     * @return the flag indicating if the object has been created
     */
    @Override
    protected boolean isCreated() {

        return isCreated;
    }

    /**
     * sets the flag indicating the state of the creation of the object.
     *
     * @param isCreated the state of the creation of the object.
     */
    @Override
    protected void setCreated(boolean isCreated) {

        // This writes the shared static flag, so setting it through any instance changes what
        // isCreated reports for all instances.
        SchedulerFactory.isCreated = isCreated;
    }

    /**
     * Creates the default server object.
     *
     * @return the created default object
     */
    @Override
    protected SchedulerImpl createDefaultObject() {

        return new SchedulerImpl();
    }

    /**
     * gets the object class represented by this factory.
     *
     * @return the object class represented by this factory.
     */
    @Override
    protected Class getObjectClass() {

        return SchedulerImpl.class;
    }

    /**
     * gets the namespace for the object represented by this factory.
     *
     * @return the namespace for the object represented by this factory.
     */
    @Override
    protected String getObjectNamespace() {

        // The namespace and object name together identify the single runtime scheduler object, and
        // each factory instance returns these same fixed values.
        return "/sys/scheduler";
    }

    /**
     * gets the name of the object represented by this factory.
     *
     * @return the name of the object represented by this factory.
     */
    @Override
    protected String getObjectName() {

        return "RuntimeScheduler";
    }
}
