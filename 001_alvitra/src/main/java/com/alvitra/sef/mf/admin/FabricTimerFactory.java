package com.alvitra.sef.mf.admin;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.lib.timer.FabricTimer;
import com.alvitra.lib.timer.FabricTimerException;
import com.alvitra.lib.timer.FabricTimerManager;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.dataspace.DataspaceComponent;
import com.alvitra.sef.dispatcher.AbstractFabricTimerFactory;
import com.alvitra.sef.service.ServiceComponent;

/**
 * Factory class used to obtain timers to trigger callbacks from dataspace components
 * or interested third parties.
 * <p>
 * Timers may be uniquely defined one per each group-timer.
 * <p>
 */
public class FabricTimerFactory extends AbstractFabricTimerFactory {

    /**
     * Timer event identifier.
     */
    public static final String TIMER_EVENT_ID = "event.Timer";

    /**
     * Returns a runtime timer for the specified (timer group, timer) name pair.
     * <p>
     * @param group A timer group identifier
     * @param timer A timer identifier within a group (unique)
     * @param interval a repeat interval (in ms)
     * @param repeatCount number of repeats (0 is continuous)
     * @param subscriber a dataflow subscriber connection.
     * @return timer identified by the group-timer pair.
     * @throws FabricTimerException When exclusive access not available.
     */
    public static FabricTimer createTimer(String group, String timer, long interval, int repeatCount, FabricConnection subscriber)
            throws FabricTimerException, FabricEventDispatcherException {
        // The overloads differ only in subscriber type. Java selects one at compile time, so a
        // null subscriber needs a cast to pick one.
        return AbstractFabricTimerFactory.createTimer(group, timer, interval, repeatCount, subscriber);
    }

    /**
     * Returns a runtime timer for the specified (timer group, timer) name pair.
     * <p>
     * @param group A timer group identifier
     * @param timer A timer identifier within a group (unique)
     * @param interval a repeat interval (in ms)
     * @param repeatCount number of repeats (0 is continuous)
     * @param subscriber a dataflow subscriber, a DataspaceComponent (transformer).
     * @return timer identified by the group-timer pair.
     * @throws FabricTimerException When exclusive access not available.
     */
    public static FabricTimer createTimer(String group, String timer, long interval, int repeatCount, DataspaceComponent subscriber)
            throws FabricTimerException, FabricEventDispatcherException {
        // The same rules apply: an interval in ms, and a repeatCount of 0 repeats without end.
        return AbstractFabricTimerFactory.createTimer(group, timer, interval, repeatCount, subscriber);
    }

    /**
     * Returns a runtime timer for the specified (timer group, timer) name pair.
     * <p>
     * @param group A timer group identifier
     * @param timer A timer identifier within a group (unique)
     * @param interval a repeat interval (in ms)
     * @param repeatCount number of repeats (0 is continuous)
     * @param subscriber a dataflow subscriber, a ServiceComponent (service processor).
     * @return timer identified by the group-timer pair.
     * @throws FabricTimerException When exclusive access not available.
     */
    public static FabricTimer createTimer(String group, String timer, long interval, int repeatCount, ServiceComponent subscriber)
            throws FabricTimerException, FabricEventDispatcherException {
        // The group-timer pair must be unique; reusing a live pair fails with
        // FabricTimerException.
        return AbstractFabricTimerFactory.createTimer(group, timer, interval, repeatCount, subscriber);
    }

    /**
     * Drops and destroys the (group, timer) pair. 
     * @param group a timer group identifier.
     * @param timer a timer identifier within a group (unique)
     */
    public static void dropTimer(String group, String timer) {
        // Goes straight to the timer manager singleton and reports nothing if the pair does not
        // exist.
        FabricTimerManager.getInstance().dropTimer(group, timer);
    }
}
