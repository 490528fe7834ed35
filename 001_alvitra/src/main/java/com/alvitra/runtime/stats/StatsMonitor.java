package com.alvitra.runtime.stats;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.worker.MonitorDaemonWorker;
import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.stats.threshold.CpuThreshold;
import com.alvitra.runtime.stats.threshold.Threshold;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractStatsMonitor;
import com.alvitra.sef.utils.RepositoryUtils;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Collects statistics for the JVM and machine where it runs. It also provides listeners for these statistics so
 * actions can be taken based on them.
 */
public class StatsMonitor extends AbstractStatsMonitor {
    /**
     * The default number of seconds for a sustained CPU over-the-threshold event. When there are no listeners, the
     * monitor is idle.
     */
    public static final int DEFAULT_CPU_EXCEEDING_INTERVAL = 5;

    /**
     * Created once in the constructor and reused by start, stop and the sampling interval
     * accessors; it never changes after construction.
     */
    private Monitor monitor;
    /**
     * Concurrent map so the sampling thread can iterate listeners while add and remove run under
     * the monitor lock.
     */
    private Map<String, StatsListener> listeners = new ConcurrentHashMap<>();

    private OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    private RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
    private MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    private List<MemoryPoolMXBean> memoryPoolBeans = ManagementFactory.getMemoryPoolMXBeans();
    private ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
    /**
     * Disk totals are measured for the volume holding the working directory of the process.
     */
    private File file = new File(".");

    /**
     * These three maps mirror what is bound in the repository, keyed by listener name; every
     * change to them is followed by a rebind of the whole map.
     */
    private Map<String, Threshold> memoryThresholds = new HashMap<>();
    private Map<String, CpuThreshold> cpuThresholds = new HashMap<>();
    private Map<String, Threshold> diskThresholds = new HashMap<>();

    private static final String MEMORY_THRESHOLDS_NAMESPACE = "sys/threshold/memory";
    private static final String CPU_THRESHOLDS_NAMESPACE = "sys/threshold/cpu";
    private static final String DISK_THRESHOLDS_NAMESPACE = "sys/threshold/disk";
    private static final String THRESHOLDS_INSTANCE_NAME = "Thresholds";

    /**
     * Creates an instance of the stats monitor with a default sampling rate of one second.
     *
     * @param context the stats monitor context.
     * @throws FabricException when loading the thresholds or creating the monitor fails.
     */
    public StatsMonitor(RuntimeContext context) throws FabricException {
        // 1000 milliseconds gives the one second default sampling rate.
        this(context, 1000);
    }

    /**
     * Creates an instance of the stats monitor with the specified sampling interval in milliseconds.
     *
     * @param context the stats monitor context.
     * @throws FabricException when loading the thresholds or creating the monitor fails.
     */
    public StatsMonitor(RuntimeContext context, int samplingInterval) throws FabricException {
        super(context);

        // Any failure here, including a bad cast of stored data, is reported as one
        // StatsMonitorException without the original cause.
        try {
            if (RepositoryUtils.existsObject(MEMORY_THRESHOLDS_NAMESPACE, THRESHOLDS_INSTANCE_NAME)) {
                memoryThresholds = loadThresholds(memoryThresholds, MEMORY_THRESHOLDS_NAMESPACE);
            }

            if (RepositoryUtils.existsObject(CPU_THRESHOLDS_NAMESPACE, THRESHOLDS_INSTANCE_NAME)) {
                loadCpuThresholds();
            }

            if (RepositoryUtils.existsObject(DISK_THRESHOLDS_NAMESPACE, THRESHOLDS_INSTANCE_NAME)) {
                diskThresholds = loadThresholds(diskThresholds, DISK_THRESHOLDS_NAMESPACE);
            }
        } catch (Exception exception) {
            throw new StatsMonitorException("Loading thresholds from repository failed.");
        }

        // The monitor must exist before listeners are registered, because addListener asks it
        // whether it has started.
        monitor = new Monitor(samplingInterval);

        // Re-creates listeners for thresholds that were persisted, so thresholds survive a
        // restart.
        for (Map.Entry<String, Threshold> entry : memoryThresholds.entrySet()) {
            doAddMemoryThresholdListener(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, CpuThreshold> entry : cpuThresholds.entrySet()) {
            doAddCpuThresholdListener(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, Threshold> entry : diskThresholds.entrySet()) {
            doAddDiskThresholdListener(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns the map passed in when the stored map is empty; otherwise it returns the stored map,
     * or a converted one.
     */
    private Map<String, Threshold> loadThresholds(Map<String, Threshold> thresholds, String namespace)
            throws Exception {
        @SuppressWarnings("unchecked")
        Map<?, ?> map = (Map<?, ?>) RepositoryUtils.lookupObject(namespace, THRESHOLDS_INSTANCE_NAME);

        // Only the first value is checked, so a stored map is assumed to hold values of a single
        // type.
        if (!map.isEmpty()) {
            Object object = map.values().iterator().next();

            // Integer values are an older form holding only the percentage; they are wrapped as
            // thresholds and written back so the next load finds the new form.
            if (object instanceof Integer) {
                thresholds = new HashMap<>();

                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    // The key is stored as null, so a key the listener name was built from is not
                    // restored into the threshold.
                    thresholds.put((String) entry.getKey(), new ThresholdImpl(null, (Integer) entry.getValue()));
                }

                updateInRepository(namespace, thresholds);
            } else {
                thresholds = (Map<String, Threshold>) map;
            }
        }

        return thresholds;
    }

    /**
     * Like loadThresholds, but it accepts two older forms: a bare percentage, which gets the
     * default interval, and a Pair of percentage and interval.
     */
    private void loadCpuThresholds() throws Exception {
        @SuppressWarnings("unchecked")
        Map<?, ?> map = (Map<?, ?>) RepositoryUtils.lookupObject(CPU_THRESHOLDS_NAMESPACE, THRESHOLDS_INSTANCE_NAME);

        if (!map.isEmpty()) {
            Object object = map.values().iterator().next();

            if (object instanceof Integer) {
                cpuThresholds = new HashMap<>();

                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    cpuThresholds.put((String) entry.getKey(),
                            new CpuThresholdImpl(null, (Integer) entry.getValue(), DEFAULT_CPU_EXCEEDING_INTERVAL));
                }

                updateInRepository(CPU_THRESHOLDS_NAMESPACE, cpuThresholds);
            } else if (object instanceof Pair) {
                cpuThresholds = new HashMap<>();

                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    cpuThresholds.put((String) entry.getKey(), new CpuThresholdImpl(null,
                            (Integer) ((Pair) entry.getValue()).first,
                            (Integer) ((Pair) entry.getValue()).second));
                }

                updateInRepository(CPU_THRESHOLDS_NAMESPACE, cpuThresholds);
            } else {
                cpuThresholds = (Map<String, CpuThreshold>) map;
            }
        }
    }

    /**
     * Starts periodic monitoring for the system and the JVM.
     */
    public synchronized void start() {
        // A second start is ignored; prepare sends the system environment to listeners already
        // registered before sampling begins.
        if (!monitor.isStarted()) {
            Trace.logDebug(this, "StatsMonitor starting...");
            monitor.prepare();
            monitor.start();
            Trace.logInfo(this, "StatsMonitor started.");
        }
    }

    /**
     * Stops monitoring.
     */
    public synchronized void stop() {
        Trace.logDebug(this, "StatsMonitor stopping...");
        monitor.stop();
        Trace.logInfo(this, "StatsMonitor stopped.");
    }

    /**
     * Gets the sampling interval.
     *
     * @return the sampling interval.
     */
    public long getSamplingInterval() {
        return monitor.getTimeout();
    }

    /**
     * Sets the new sampling interval.
     *
     * @param samplingInterval the new sampling interval.
     * @throws FabricException if setting the sampling interval fails.
     */
    public void setSamplingInterval(int samplingInterval) throws FabricException {
        monitor.setTimeout(samplingInterval);
    }

    /**
     * Gets the static system environment snapshot.
     *
     * @return the system environment snapshot.
     */
    public SystemEnvironment getSystemEnvironment() {
        return doGetSystemEnvironment();
    }

    /**
     * Gets the total physical memory installed for the system.
     *
     * @return the total physical memory size as number of bytes.
     */
    public long getTotalSystemMemorySize() {
        return osBean.getTotalPhysicalMemorySize();
    }

    /**
     * Gets the runtime statistics snapshot for the local domain.
     *
     * @return the runtime statistics snapshot.
     */
    public RuntimeStats getRuntimeStats() {
        return doGetRuntimeStats();
    }

    /**
     * Gets the remote runtime statistics snapshots.
     *
     * @return the remote runtime statistics snapshots.
     * @throws StatsMonitorException if obtaining the snapshots fails.
     */
    @Override
    public List<RuntimeStats> getRemoteRuntimeStats() throws StatsMonitorException {
        return super.getRemoteRuntimeStats();
    }

    /**
     * Adds the stats listener.
     *
     * @param name     the listener name.
     * @param listener the listener.
     * @throws StatsMonitorException if a listener with the same name already exists.
     */
    public synchronized void addListener(String name, StatsListener listener) throws StatsMonitorException {
        // Names must be unique; threshold listener names come from getThresholdListenerName, so
        // adding the same percentage and key twice fails here.
        if (listeners.containsKey(name)) {
            throw new StatsMonitorException("Listener '" + name + "' already exists.");
        }

        // A listener added after start never sees prepare, so it gets the environment snapshot
        // directly.
        if (monitor.isStarted()) {
            listener.onSystemEnvironment(doGetSystemEnvironment());
        }

        listeners.put(name, listener);

        // Wakes the daemon only on the transition from no listeners to one, since an idle monitor
        // has no tasks to run.
        if (monitor.isStarted() && listeners.size() == 1) {
            monitor.wakeUp();
        }
    }

    /**
     * Removes a stats listener.
     *
     * @param name the listener name.
     * @return <tt>true</tt> if a listener is found and removed; <tt>false</tt> otherwise.
     */
    public synchronized boolean removeListener(String name) {
        // Threshold listeners are refused here so that their persisted entries cannot be orphaned;
        // remove them through the threshold-specific methods.
        return !memoryThresholds.containsKey(name) && !cpuThresholds.containsKey(name) &&
                !diskThresholds.containsKey(name) && doRemoveListener(name);
    }

    private boolean doRemoveListener(String name) {
        return listeners.remove(name) != null;
    }

    /**
     * Gets a listener by a name.
     *
     * @param name the listener name.
     * @return the listener or <tt>null</tt> if none found.
     */
    public StatsListener lookupListener(String name) {
        return listeners.get(name);
    }

    /**
     * Gets the list of all listeners.
     *
     * @return the list of listeners.
     */
    public List<StatsListener> getListeners() {
        return new ArrayList<>(listeners.values());
    }

    /**
     * Gets a list of the names of all of the listeners.
     *
     * @return a list of the names of the listeners.
     */
    public List<String> listListeners() {
        return new ArrayList<>(listeners.keySet());
    }

    // Threshold holding a key and an integer value.
    static class ThresholdImpl implements Threshold {
        private String key;
        private int value;

        // Constructs the instance with a key and a value.
        ThresholdImpl(String key, int value) {
            this.key = key;
            this.value = value;
        }

        // Gets the threshold key.
        @Override
        public String getKey() {
            return key;
        }

        // Gets the threshold value.
        @Override
        public int getValue() {
            return value;
        }
    }

    // The CPU threshold implementation that contains the interval.
    static class CpuThresholdImpl extends ThresholdImpl implements CpuThreshold {
        /**
         * Volatile because the interval can be changed by setCpuThresholdListenerInterval while
         * the sampling thread reads it.
         */
        private volatile int interval;

        // Constructs the instance with a key, the value and the interval.
        CpuThresholdImpl(String key, int value, int interval) {
            super(key, value);
            this.interval = interval;
        }

        // Gets the interval.
        @Override
        public int getInterval() {
            return interval;
        }

        void setInterval(int interval) {
            this.interval = interval;
        }
    }

    /**
     * Adds a listener for memory consumption percentage thresholds. The percentage indicates above which threshold of
     * the total memory installed the listener is raised.
     *
     * @param threshold the percentage threshold.
     * @throws StatsMonitorException if the threshold is not positive.
     */
    public void addMemoryThresholdListener(int threshold) throws StatsMonitorException {
        addMemoryThresholdListener(threshold, null);
    }

    /**
     * Adds a keyed memory consumption threshold listener.
     *
     * @param threshold the percentage threshold.
     * @param key       the key.
     * @throws StatsMonitorException if the threshold is not positive percentage.
     */
    public synchronized void addMemoryThresholdListener(int threshold, String key) throws StatsMonitorException {
        if (threshold <= 0) {
            throw new StatsMonitorException("Threshold must be positive.");
        }

        String name = getMemoryThresholdListenerName(threshold, key);
        Threshold thresholdImpl = new ThresholdImpl(key, threshold);
        // The listener is registered first; if registration throws, nothing is written to the
        // repository.
        addThresholdToRepository(memoryThresholds, doAddMemoryThresholdListener(name, thresholdImpl), thresholdImpl,
                MEMORY_THRESHOLDS_NAMESPACE);
    }

    private String doAddMemoryThresholdListener(String name, Threshold threshold) throws StatsMonitorException {
        return doAddThresholdListener(name, new MemoryThresholdListenerImpl(threshold));
    }

    /**
     * Removes the listener for memory consumption percentage thresholds.
     *
     * @param threshold the percentage threshold.
     * @return <tt>true</tt> if a listener is found and removed; <tt>false</tt> otherwise.
     */
    public boolean removeMemoryThresholdListener(int threshold) {
        return removeMemoryThresholdListener(threshold, null);
    }

    /**
     * Removes the keyed memory consumption threshold listener.
     *
     * @param threshold the percentage threshold.
     * @param key       the key.
     * @return <tt>true</tt> if a listener is found and removed; <tt>false</tt> otherwise.
     */
    public boolean removeMemoryThresholdListener(int threshold, String key) {
        return doRemoveThresholdListener(getMemoryThresholdListenerName(threshold, key), memoryThresholds,
                MEMORY_THRESHOLDS_NAMESPACE);
    }

    private static String getMemoryThresholdListenerName(int threshold, String key) {
        return getThresholdListenerName("Memory", threshold, key);
    }

    /**
     * Clears all memory threshold listeners.
     */
    public void clearMemoryThresholdListeners() {
        clearThresholdListeners(memoryThresholds, MEMORY_THRESHOLDS_NAMESPACE);
    }

    /**
     * Gets all memory thresholds.
     *
     * @return the list of memory thresholds.
     */
    public List<Threshold> getMemoryThresholds() {
        return getListeners().stream().filter(listener -> listener instanceof MemoryThresholdListenerImpl).
                map(listener -> ((MemoryThresholdListenerImpl) listener).threshold).collect(Collectors.toList());
    }

    /**
     * Adds the listener for CPU consumption percentage thresholds. The percentage indicates above which threshold of the
     * total CPU installed the listener is raised. The default sustained period is used.
     *
     * @param threshold the percentage threshold.
     * @throws StatsMonitorException if the threshold is not in range 1 to 100 percent.
     */
    public void addCpuThresholdListener(int threshold) throws StatsMonitorException {
        addCpuThresholdListener(threshold, null);
    }

    /**
     * Adds the keyed CPU consumption percentage over-the-threshold listener with the default sustained period.
     *
     * @param threshold the percentage threshold.
     * @param key       the key.
     * @throws StatsMonitorException if the threshold is not in range 1 to 100 percent.
     */
    public void addCpuThresholdListener(int threshold, String key) throws StatsMonitorException {
        addCpuThresholdListener(threshold, key, DEFAULT_CPU_EXCEEDING_INTERVAL);
    }

    /**
     * Adds the keyed CPU consumption percentage over-the-threshold listener with the sustained seconds period as
     * specified.
     *
     * @param threshold the percentage threshold.
     * @param key       the key.
     * @throws StatsMonitorException if the threshold is not in range 1 to 100 percent or the interval is not positive.
     */
    public void addCpuThresholdListener(int threshold, String key, int interval) throws StatsMonitorException {
        // CPU and disk thresholds are capped at 100, while memory thresholds only need to be
        // positive.
        if (threshold <= 0 || threshold > 100) {
            throw new StatsMonitorException("Threshold must be in range [1, 100].");
        }

        checkInterval(interval);

        String name = getCpuThresholdListenerName(threshold, key);
        CpuThreshold thresholdImpl = new CpuThresholdImpl(key, threshold, interval);
        addThresholdToRepository(cpuThresholds, doAddCpuThresholdListener(name, thresholdImpl), thresholdImpl,
                CPU_THRESHOLDS_NAMESPACE);
    }

    private String doAddCpuThresholdListener(String name, CpuThreshold threshold) throws StatsMonitorException {
        return doAddThresholdListener(name, new CpuThresholdListenerImpl(threshold));
    }


    /**
     * Removes the listener for CPU consumption percentage thresholds.
     *
     * @param threshold the percentage threshold.
     * @return <tt>true</tt> if a listener is found and removed; <tt>false</tt> otherwise.
     */
    public boolean removeCpuThresholdListener(int threshold) {
        return removeCpuThresholdListener(threshold, null);
    }

    /**
     * Removes the keyed CPU consumption threshold listener.
     *
     * @param threshold the percentage threshold.
     * @param key       the key.
     * @return <tt>true</tt> if a listener is found and removed; <tt>false</tt> otherwise.
     */
    public boolean removeCpuThresholdListener(int threshold, String key) {
        return doRemoveThresholdListener(getCpuThresholdListenerName(threshold, key), cpuThresholds,
                CPU_THRESHOLDS_NAMESPACE);
    }

    /**
     * Clears all CPU threshold listeners.
     */
    public void clearCpuThresholdListeners() {
        clearThresholdListeners(cpuThresholds, CPU_THRESHOLDS_NAMESPACE);
    }

    /**
     * Sets a new over-the-threshold listener sustained period for the specified CPU threshold listener.
     *
     * @param threshold the percentage threshold.
     * @param key       the key.
     * @param interval  the new sustained period in seconds.
     * @throws StatsMonitorException if the threshold listener with the specified parameters is not found or the
     *                               interval is not positive.
     */
    public void setCpuThresholdListenerInterval(int threshold, String key, int interval) throws StatsMonitorException {
        String name = getCpuThresholdListenerName(threshold, key);
        StatsListener listener = lookupListener(name);

        if (listener == null) {
            throw new StatsMonitorException("Threshold not found.");
        }

        checkInterval(interval);
        ((CpuThresholdListenerImpl) listener).setInterval(interval);
        addThresholdToRepository(cpuThresholds, name, (CpuThreshold) ((CpuThresholdListenerImpl) listener).threshold,
                CPU_THRESHOLDS_NAMESPACE);
    }

    private static String getCpuThresholdListenerName(int threshold, String key) {
        return getThresholdListenerName("Cpu", threshold, key);
    }

    private static void checkInterval(int interval) throws StatsMonitorException {
        if (interval <= 0) {
            throw new StatsMonitorException("Interval must be positive.");
        }
    }

    /**
     * Gets all CPU thresholds.
     *
     * @return the list of CPU thresholds.
     */
    public List<CpuThreshold> getCpuThresholds() {
        return getListeners().stream().filter(listener -> listener instanceof CpuThresholdListenerImpl).
                map(listener -> (CpuThreshold) ((CpuThresholdListenerImpl) listener).threshold).
                collect(Collectors.toList());
    }

    /**
     * Adds the keyless disk consumption percentage listener. The percentage indicates above which threshold of the
     * total disk usage the listener is raised when disk free space is below this percentage.
     *
     * @param threshold the percentage.
     * @throws StatsMonitorException if the threshold is not in range 1 to 100 percent.
     */
    public void addDiskThresholdListener(int threshold) throws StatsMonitorException {
        addDiskThresholdListener(threshold, null);
    }

    /**
     * Adds the keyed disk consumption percentage listener. The percentage indicates above which threshold of the total
     * disk usage the listener is raised when disk free space is below this percentage.
     *
     * @param threshold the percentage.
     * @param key the key.
     * @throws StatsMonitorException if the threshold is not in range 1 to 100 percent.
     */
    public synchronized void addDiskThresholdListener(int threshold, String key) throws StatsMonitorException {
        if (threshold <= 0 || threshold > 100) {
            throw new StatsMonitorException("Threshold must be in range [1, 100].");
        }

        String name = getDiskThresholdListenerName(threshold, key);
        Threshold thresholdImpl = new ThresholdImpl(key, threshold);
        addThresholdToRepository(diskThresholds, doAddDiskThresholdListener(name, thresholdImpl), thresholdImpl,
                DISK_THRESHOLDS_NAMESPACE);
    }

    private String doAddDiskThresholdListener(String name, Threshold threshold) throws StatsMonitorException {
        return doAddThresholdListener(name, new DiskThresholdListenerImpl(threshold));
    }

    /**
     * Removes the keyless disk consumption threshold listener.
     *
     * @param threshold the percentage.
     * @return <tt>true</tt> if a listener is found and removed; <tt>false</tt> otherwise.
     */
    public boolean removeDiskThresholdListener(int threshold) {
        return removeDiskThresholdListener(threshold, null);
    }


    /**
     * Removes the keyed disk consumption threshold listener.
     *
     * @param threshold the percentage.
     * @param key the key.
     * @return <tt>true</tt> if a listener is found and removed; <tt>false</tt> otherwise.
     */
    public boolean removeDiskThresholdListener(int threshold, String key) {
        return doRemoveThresholdListener(getDiskThresholdListenerName(threshold, key), diskThresholds,
                DISK_THRESHOLDS_NAMESPACE);
    }

    /**
     * Clears all disk threshold listeners.
     */
    public void clearDiskThresholdListeners() {
        clearThresholdListeners(diskThresholds, DISK_THRESHOLDS_NAMESPACE);
    }

    /**
     * Gets all disk thresholds.
     *
     * @return the list of disk thresholds.
     */
    public List<Threshold> getDiskThresholds() {
        return getListeners().stream().filter(listener -> listener instanceof DiskThresholdListenerImpl).
                map(listener -> ((DiskThresholdListenerImpl) listener).threshold).collect(Collectors.toList());
    }

    private static String getDiskThresholdListenerName(int threshold, String key) {
        return getThresholdListenerName("Disk", threshold, key);
    }

    /**
     * Builds names such as "CpuThreshold" + "Listener80_app" for percentage 80 and key "app"; with
     * a null key the result is "CpuThresholdListener80".
     */
    private static String getThresholdListenerName(String prefix, int threshold, String key) {
        return prefix + "ThresholdListener" + threshold + (key != null ? "_" + key : "");
    }

    private String doAddThresholdListener(String name, ThresholdListenerImpl listener) throws StatsMonitorException {
        init(listener);
        addListener(name, listener);
        return name;
    }

    /**
     * The base class is initialised before the listener receives its owning monitor.
     */
    private void init(ThresholdListenerImpl listener) {
        super.init(listener);
        listener.init(this);
    }

    private <T> void addThresholdToRepository(Map<String, T> thresholds, String name, T value, String namespace)
            throws StatsMonitorException {
        thresholds.put(name, value);
        updateInRepository(namespace, thresholds);
    }

    /**
     * The repository entry is removed only when a live listener with that name existed.
     */
    private synchronized <T> boolean doRemoveThresholdListener(String name, Map<String, T> thresholds,
                                                               String namespace) {
        if (doRemoveListener(name)) {
            removeThresholdFromRepository(thresholds, name, namespace);
            return true;
        }

        return false;
    }

    private <T> void removeThresholdFromRepository(Map<String, T> thresholds, String name, String namespace) {
        if (thresholds.remove(name) != null) {
            updateInRepository(namespace, thresholds);
        }
    }

    /**
     * Removes every listener named in the map, then rebinds the empty map so the cleared state
     * persists.
     */
    private synchronized <T> void clearThresholdListeners(Map<String, T> thresholds, String namespace) {
        thresholds.keySet().forEach(this::doRemoveListener);
        thresholds.clear();
        updateInRepository(namespace, thresholds);
    }

    /**
     * Repository failures are only logged, so the in-memory state can differ from the stored
     * state.
     */
    private static <T> void updateInRepository(String namespace, Map<String, T> thresholds) {
        try {
            RepositoryUtils.bindObject(namespace, THRESHOLDS_INSTANCE_NAME, thresholds);
        } catch (ObjectConfigurationException exception) {
            Trace.logException(StatsMonitor.class, exception, true);
            Trace.logError(StatsMonitor.class, "Update thresholds in repository failed.");
        }
    }

    protected SystemEnvironment doGetSystemEnvironment() {
        SystemEnvironment stats = new SystemEnvironment();
        stats.osName = osBean.getName();
        stats.osArchitecture = osBean.getArch();
        stats.osVersion = osBean.getVersion();
        stats.processorsNumber = osBean.getAvailableProcessors();
        stats.totalPhysicalMemorySize = osBean.getTotalPhysicalMemorySize();
        stats.totalSwapSpaceSize = osBean.getTotalSwapSpaceSize();

        stats.jvmName = runtimeBean.getVmName();
        stats.jvmVendor = runtimeBean.getVmVendor();
        stats.jvmVersion = runtimeBean.getVmVersion();
        stats.jvmStartTime = runtimeBean.getStartTime();
        return stats;
    }

    protected RuntimeStats doGetRuntimeStats() {
        RuntimeStats stats = new RuntimeStats(context.getName());

        stats.freePhysicalMemorySize = osBean.getFreePhysicalMemorySize();
        stats.freeSwapSpaceSize = osBean.getFreeSwapSpaceSize();
        // A value of -1 means the CPU load could not be read.
        stats.systemCpuUsage = getCpuLoad(GET_SYSTEM_CPU_LOAD);

        stats.jvmUpTime = runtimeBean.getUptime();
        stats.jvmCpuUsage = getCpuLoad(GET_PROCESS_CPU_LOAD);
        stats.heapMemoryUsageAdapter = new MemoryUsageAdapter(memoryBean.getHeapMemoryUsage());
        stats.nonHeapMemoryUsageAdapter = new MemoryUsageAdapter(memoryBean.getNonHeapMemoryUsage());

        stats.memoryPoolsStats.addAll(memoryPoolBeans.stream().map(bean ->
                new MemoryPoolStats(bean.getName(), bean.getType(), bean.getUsage(), bean.getPeakUsage())).
                collect(Collectors.toList()));

        long[] threadIds = threadBean.getAllThreadIds();
        ThreadInfo info;

        // Threads can end between listing and lookup; getThreadInfo then returns null and the
        // thread is skipped. Other failures are logged per thread, so the rest are still
        // collected.
        for (long threadId : threadIds) {
            try {
                if ((info = threadBean.getThreadInfo(threadId)) != null) {
                    stats.threadsStats.add(new ThreadStats(info.getThreadId(), info.getThreadName(),
                            info.getThreadState()));
                }
            } catch (Throwable exception) {
                Trace.logException(this, exception, true);
                Trace.logError(this, "Obtaining info for thread '" + threadId + "' failed.");
            }
        }

        stats.totalDiskSpace = file.getTotalSpace();
        stats.freeDiskSpace = file.getUsableSpace();
        return stats;
    }

    /**
     * The load methods are resolved by reflection; when they cannot be found the handle is null
     * and getCpuLoad returns -1.
     */
    private static final Method GET_SYSTEM_CPU_LOAD = getMethod("getSystemCpuLoad");
    private static final Method GET_PROCESS_CPU_LOAD = getMethod("getProcessCpuLoad");

    private static Method getMethod(String methodName) {
        try {
            return OperatingSystemMXBean.class.getDeclaredMethod(methodName);
        } catch (Exception exception) {
            return null;
        }
    }

    private double getCpuLoad(Method method) {
        try {
            return method != null ? (double) method.invoke(osBean) : -1d;
        } catch (Exception exception) {
            return -1d;
        }
    }

    // The monitor daemon which collects the runtime stats.
    private class Monitor extends MonitorDaemonWorker {
        /**
         * The sampling interval in milliseconds becomes the daemon timeout reported by
         * getSamplingInterval.
         */
        public Monitor(int samplingInterval) throws FabricException {
            super("FSYS:Stats.Monitor", "Monitors JVM statistics.", samplingInterval);
        }

        // Notifies listeners of the system environment.
        protected void prepare() {
            if (!listeners.isEmpty()) {
                SystemEnvironment stats = doGetSystemEnvironment();

                for (StatsListener listener : listeners.values()) {
                    listener.onSystemEnvironment(stats);
                }
            }
        }

        // Collects the stats and notifies listeners.
        @Override
        protected synchronized void doExecute() {
            RuntimeStats stats = doGetRuntimeStats();

            for (StatsListener listener : listeners.values()) {
                listener.onStats(stats);
            }
        }

        // Checks if there are tasks.
        @Override
        protected boolean hasTasks() {
            // With no listeners the daemon has no tasks and stays idle.
            return !listeners.isEmpty();
        }
    }
}
