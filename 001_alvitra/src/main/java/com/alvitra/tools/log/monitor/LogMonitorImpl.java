/*
 * Keeps a set of log sources, each wrapped in a ListenerHolder keyed by the source's full name,
 * and tails their files on one background thread that passes the data it reads to each holder's
 * listener. init must run before the configuration, source, listener and start calls, because
 * checkInitialized guards them. A new configuration rebuilds every holder while the monitor is
 * stopped, but while it runs the old and new source lists are compared and only the affected
 * holders are closed, added or replaced. Nearly every mutator ends in onUpdate, which stamps the
 * time and asks the factory to save the object. Each holder's own mutex guards its executor and
 * removed flag against the tailing thread.
 */
package com.alvitra.tools.log.monitor;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.container.ContainerLogger;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.tools.tailer.impl.FileTailerExecutor;
import com.alvitra.tools.tailer.impl.FileTailerInputStream;
import com.alvitra.tools.tailer.impl.RotationFilenameProvider;
import com.alvitra.tools.tailer.impl.RotationFilesListByFilenameProvider;
import com.alvitra.tools.tailer.impl.RotationResolver;
import com.alvitra.tools.tailer.impl.SimpleRotationResolver;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class LogMonitorImpl implements LogMonitor {

    private LogMonitorConfiguration configuration;
    private LogEventForwarderConfigurationImpl forwarderConfiguration;
    private boolean autoStart = false;
    private long timeStamp = System.currentTimeMillis();
    /**
     * The transient modifier keeps these runtime fields out of Java serialization; init recreates
     * the two maps.
     */
    private transient LogMonitorFactory factory;
    private transient LogEventSourceResolver sourceResolver;
    /**
     * Listener per source type. It is used when a holder is built without an explicit listener and
     * by resolveListeners at start.
     */
    private transient Map<String,LogMonitorListener> typeListeners;
    private transient LogEventForwarder forwarder;
    private transient LogEventLocalForwarder localForwarder;
    /**
     * Keyed by the source's full name; only valid sources ever get an entry.
     */
    private transient Map<String,ListenerHolder> holders;
    private transient FabricThread monitorThread;
    /**
     * Volatile because the tailing thread reads isStarted in its loop condition and clears it when
     * its sleep is interrupted.
     */
    private transient volatile boolean isInitialized = false;
    private transient volatile boolean isStarted = false;
    private transient String lastError;

    public LogMonitorImpl() {
    }

    protected void setFactory(LogMonitorFactory factory) {
        this.factory = factory;
    }

    /**
     * Null until setFactory has been called.
     */
    String getDomain() {
        return factory != null
                ? factory.getDomain()
                : null;
    }

    String getNodeName() {
        return factory != null
                ? factory.getNodeName()
                : null;
    }

    @Override
    public synchronized void init() throws FabricException {
        if (!isInitialized) {
            // Keeps a resolver injected earlier through setSourceResolver and falls back to the
            // simple one otherwise.
            if (sourceResolver == null)
                sourceResolver = new SimpleLogEventSourceResolver();
            typeListeners = new ConcurrentHashMap<>();
            holders = new ConcurrentHashMap<>();
            boolean changed = false;
            if (configuration != null)
                changed |= doSet(configuration);
            if (forwarderConfiguration != null)
                changed |= initForwarder(forwarderConfiguration);
            if (changed)
                onUpdate();
            isInitialized = true;
        }
    }

    @Override
    public synchronized void setConfiguration(LogMonitorConfiguration configuration) throws FabricException {
        checkInitialized();
        boolean changed = true;
        if (!isStarted)
            changed = doSet(configuration);
        else
            doUpdate(configuration);
        // Assigned only after doUpdate, because doUpdate reads the old source list from
        // this.configuration.
        this.configuration = configuration;
        if (changed)
            onUpdate();
        if (forwarder != null && forwarder.isStarted())
            forwarder.setMonitorConfiguration(this.configuration);
    }

    /**
     * Always diffs, whatever the started state, so this.configuration must already be non-null.
     */
    synchronized void updateConfiguration(LogMonitorConfiguration configuration) throws FabricException {
        doUpdate(configuration);
        this.configuration = configuration;
        onUpdate();
    }


    /**
     * Returns true when the timing settings differ or the resolver reports a change. It then
     * clears holders and adds one listener-less holder for each valid source.
     */
    private boolean doSet(LogMonitorConfiguration configuration) throws FabricException {
        // The non-short-circuit | makes doResolve run even when isChanged is already true.
        boolean changed = isChanged(configuration) | doResolve(configuration);
        holders.clear();
        configuration.getSources().stream()
                .filter(LogEventSource::isValid)
                .forEach(source -> doAddHolder(source, null));
        return changed;
    }

    /**
     * Matches each new source against the old list with indexOf and removes the matched entry, so
     * oldSources ends up holding only the sources absent from the new configuration.
     */
    private void doUpdate(LogMonitorConfiguration configuration) throws FabricException {
        doResolve(configuration);
        List<LogEventSource> oldSources = this.configuration.getSources();
        List<LogEventSource> newSources = configuration.getSources();
        List<LogEventSource> updatedSources = new ArrayList<>();
        List<LogEventSource> addedSources = new ArrayList<>();
        newSources.forEach(newSource -> {
            int index = oldSources.indexOf(newSource);
            if (index != -1) {
                LogEventSource oldSource = oldSources.remove(index);
                if (holders.containsKey(oldSource.getFullName())) {  // exists and started
                    // A source is replaced when its new filename is null or differs per
                    // FileIOUtils.equals; for example, old "/var/a.log" and new "/var/b.log" send
                    // it to updatedSources.
                    if (newSource.getLogFilename() == null || !FileIOUtils.equals(oldSource.getLogFilename(), newSource.getLogFilename()))
                        updatedSources.add(newSource);
                }
            } else
                addedSources.add(newSource);
        });
        // Removed and updated holders are closed under their mutex. The tailing loop then builds
        // fresh executors for the new holders on its next pass.
        processAddedSources(addedSources);
        processRemovedSources(oldSources);
        processUpdatedSources(updatedSources);
    }

    /**
     * Uses the one-argument doAddHolder, which picks the type listener or a forwarder listener;
     * invalid sources get no holder.
     */
    private void processAddedSources(List<LogEventSource> sources) {
        sources.forEach(source -> {
            doAddHolder(source);
            LogMonitor.logInfo("Source '" + source.getFullName() + "' added.");
        });
    }

    private void processRemovedSources(List<LogEventSource> sources) {
        sources.forEach(source -> {
            // holders.remove gives null when the source had no holder, and closeHolder ignores
            // null.
            closeHolder(holders.remove(source.getFullName()));
            LogMonitor.logInfo("Source '" + source.getFullName() + "' removed.");
        });
    }

    private void processUpdatedSources(List<LogEventSource> sources) {
        sources.forEach(source -> {
            // The old holder is always closed; a source that became invalid is left without a
            // holder but is still logged as updated.
            closeHolder(holders.remove(source.getFullName()));
            if (source.isValid())
                doAddHolder(source);
            LogMonitor.logInfo("Source '" + source.getFullName() + "' updated.");
        });
    }


    /**
     * Throws FabricException when the configuration is null, before any source is resolved.
     */
    private boolean doResolve(LogMonitorConfiguration configuration) throws FabricException {
        LogMonitor.logInfo("Resolving configuration...");
        checkConfiguration(configuration);
        boolean changed = resolveSources(configuration);
        LogMonitor.logInfo("Configuration resolved.");
        return changed;
    }

    /**
     * prepare is called once per pass; |= keeps resolving every source even after one has reported
     * a change.
     */
    private boolean resolveSources(LogMonitorConfiguration configuration) {
        sourceResolver.prepare();
        boolean changed = false;
        for (LogEventSource source : configuration.getSources())
            changed |= sourceResolver.resolve(source);
        return changed;
    }

    /**
     * True when no previous configuration exists, or when the interval, max block size or max size
     * per iteration differ. A null argument gives false, and source lists are not compared here.
     */
    private boolean isChanged(LogMonitorConfiguration configuration) {
        return (this.configuration == null && configuration != null)
                || (configuration != null &&
                (this.configuration.getInterval() != configuration.getInterval()
                        || this.configuration.getMaxBlockSize() != configuration.getMaxBlockSize()
                        || this.configuration.getMaxSizeOnIteration() != configuration.getMaxSizeOnIteration()));
    }

    @Override
    public LogEventForwarderConfiguration createForwarderConfigurationInstance() {
        return new LogEventForwarderConfigurationImpl();
    }

    @Override
    public synchronized void setForwarderConfiguration(LogEventForwarderConfiguration configuration) throws FabricException {
        if (!isStarted) {
            if (configuration == null) {
                LogMonitor.logInfo("Log Event Forwarder disabled.");
                forwarder = null;
            } else
                initForwarder(configuration);
            forwarderConfiguration = ((LogEventForwarderConfigurationImpl) configuration);
            onUpdate();
        } else
            throw new FabricException("Configuration cannot be changed while monitor is running.");
    }

    /**
     * Fills in defaults on the passed object itself: a reconnect interval of 0 or less becomes 30,
     * and a null scope becomes GLOBAL. It also copies the forwarder name into the monitor
     * configuration, and returns true when any of these changed so the caller saves.
     */
    private boolean initForwarder(LogEventForwarderConfiguration forwarderConfiguration) throws FabricException {
        boolean changed = false;
        if (configuration != null && !Utils.equalsNullSafe(configuration.getName(), forwarderConfiguration.getName())) {
            configuration.setName(forwarderConfiguration.getName());
            changed = true;
        }
        if (forwarderConfiguration.getReconnectInterval() <= 0) {
            forwarderConfiguration.setReconnectInterval(30);
            changed = true;
        }
        if (forwarderConfiguration.getEventScope() == null) {
            forwarderConfiguration.setEventScope(EventScope.GLOBAL);
            changed = true;
        }
        // Listener is an inner class bound to the forwarder that created it, so holders holding
        // the previous forwarder's listeners are rebound to the new forwarder.
        forwarder = new LogEventForwarder(this, (LogEventForwarderConfigurationImpl) forwarderConfiguration);
        // replace forwarder listeners
        holders.values().stream()
                .filter(holder -> holder.listener instanceof LogEventForwarder.Listener)
                .forEach(holder -> holder.listener = forwarder.new Listener(holder.source));
        LogMonitor.logInfo("Log Event Forwarder enabled.");
        return changed;
    }

    @Override
    public LogMonitorConfiguration getConfiguration() {
        // Hands out a clone; doGetConfiguration returns the live object for package code.
        return configuration != null ? configuration.clone() : null;
    }

    LogMonitorConfiguration doGetConfiguration() {
        return configuration;
    }

    @Override
    public LogEventForwarderConfiguration getForwarderConfiguration() {
        return forwarderConfiguration != null ? forwarderConfiguration.clone() : null;
    }

    @Override
    public void setLocalForwarder(LogEventLocalForwarder localForwarder) {
        this.localForwarder = localForwarder;
    }

    LogEventLocalForwarder getLocalForwarder() {
        return localForwarder;
    }

    @Override
    public void setSourceResolver(LogEventSourceResolver sourceResolver) {
        // A null argument is ignored, so the current resolver stays.
        if (sourceResolver != null)
            this.sourceResolver = sourceResolver;
    }

    @Override
    public synchronized void addSources(List<LogEventSource> sources, LogMonitorListener listener) throws FabricException {
        checkConfiguration();
        sourceResolver.prepare();
        for (LogEventSource source : sources)
            doAddSource(source, listener, false);
        onUpdate();
    }

    @Override
    public synchronized void addSource(LogEventSource source, LogMonitorListener listener) throws FabricException {
        checkConfiguration();
        sourceResolver.prepare();
        doAddSource(source, listener, true);
    }

    /**
     * Resolves the source, closes the running holder of an already configured source, binds the
     * given or default listener, and stores the source. A running forwarder also receives the new
     * configuration.
     */
    private void doAddSource(LogEventSource source, LogMonitorListener listener, boolean needUpdate) {
        sourceResolver.resolve(source);
        configuration.getSource(source.getSourceType(), source.getSourceName());
        if (configuration.existsSource(source) && isStarted) // exists and started
            closeHolder(holders.get(source.getFullName()));
        // add/replace listener
        addHolder(source, listener);
        configuration.addSource(source);
        if (forwarder != null && forwarder.isStarted())     // Log Event Forwarder enabled
            forwarder.setMonitorConfiguration(configuration);
        onUpdate();
        LogMonitor.logInfo("Source '" + source.getFullName() + "' added.");
    }

    @Override
    public synchronized void removeSource(String sourceType, String sourceName) throws FabricException {
        checkConfiguration();
        // When the source is not in the configuration, nothing is closed or saved.
        if (configuration.removeSource(sourceType, sourceName)) {   // source exists
            doRemoveSource(sourceType, sourceName);
            onUpdateSources();
        }
    }

    @Override
    public synchronized void removeSources(String sourceType) throws FabricException {
        checkConfiguration();
        boolean removed = false;
        for (LogEventSource source : configuration.getSources())
            if (source.getSourceType().equals(sourceType))
                if (configuration.removeSource(source.getSourceType(), source.getSourceName())) {   // source exists
                    doRemoveSource(source.getSourceType(), source.getSourceName());
                    removed = true;
                }
        if (removed)
            onUpdateSources();
    }

    private void doRemoveSource(String sourceType, String sourceName) {
        // The holder key is built from type and name through the static getFullName.
        String fullName = LogEventSource.getFullName(sourceType, sourceName);
        closeHolder(holders.remove(fullName));
        LogMonitor.logInfo("Source '" + fullName + "' removed.");
    }

    private void onUpdateSources() {
        if (forwarder != null && forwarder.isStarted())     // Log Event Forwarder enabled
            forwarder.setMonitorConfiguration(configuration);
        onUpdate();
    }

    @Override
    public synchronized boolean existsSource(String sourceType, String sourceName) {
        return configuration != null && configuration.existsSource(sourceType, sourceName);
    }

    @Override
    public synchronized void addExternalSourceType(String type) throws FabricException {
        checkConfiguration();
        if (!configuration.existsExternalSourceType(type)) {
            configuration.addExternalSourceType(type);
            onUpdate();
            LogMonitor.logInfo("Source type '" + type + "' added.");
        }
    }

    @Override
    public synchronized void removeExternalSourceType(String type) throws FabricException {
        checkConfiguration();
        if (configuration.removeExternalSourceType(type)) {
            onUpdate();
            LogMonitor.logInfo("Source type '" + type + "' removed.");
        }
    }

    @Override
    public synchronized boolean existsExternalSourceType(String type) {
        return configuration != null && configuration.existsExternalSourceType(type);
    }

    @Override
    public synchronized void setListener(String sourceType, LogMonitorListener listener) throws FabricException {
        checkConfiguration();
        if (!isStarted)
            typeListeners.put(sourceType, listener);
        else
            doSetListener(sourceType, listener);
    }

    private void doSetListener(String sourceType, LogMonitorListener listener) {
        holders.values().stream()
                .filter(holder -> holder.source.getSourceType().equals(sourceType))
                .forEach(holder -> holder.setListener(listener));
    }

    @Override
    public synchronized void setListener(String sourceType, String sourceName, LogMonitorListener listener) throws FabricException {
        checkConfiguration();
        LogEventSource source = configuration.getSource(sourceType, sourceName);
        if (source != null) {
            if (source.isValid()) {
                ListenerHolder holder = holders.get(source.getFullName());
                if (holder != null)
                    holder.setListener(listener);
                else
                    addHolder(source, listener);
            } else
                throw new FabricException("Source '" + LogEventSource.getFullName(sourceType, sourceName) + "' is not valid.");
        } else
            throw new FabricException("Source '" + LogEventSource.getFullName(sourceType, sourceName) + "' does not exist.");
    }

    /**
     * A null listener falls back to the type or forwarder default.
     */
    private void addHolder(LogEventSource source, LogMonitorListener listener) {
        if (listener == null)
            doAddHolder(source);
        else
            doAddHolder(source, listener);
    }

    /**
     * Listener order: the type listener first, then a new forwarder listener. Without either, only
     * an error is logged and no holder is created.
     */
    private void doAddHolder(LogEventSource source) {
        if (source.isValid()) {
            LogMonitorListener listener = typeListeners.get(source.getSourceType());
            if (listener != null)
                addHolder(source, listener);
            else if (forwarder != null)
                addHolder(source, forwarder.new Listener(source));
            else
                LogMonitor.logError("Listener is not set for source '" + source + "'.");
        }
    }

    private void doAddHolder(LogEventSource source, LogMonitorListener listener) {
        if (source.isValid()) {
            // put replaces any holder stored under the same full name; the old holder is not
            // closed here.
            holders.put(source.getFullName(), new ListenerHolder(source, listener));
            LogMonitor.logInfo("Source '" + source + "' added. Log file: '" + source.getLogFilename() + "'.");
        }
    }


    @Override
    public boolean isAutoStart() {
        return autoStart;
    }

    /**
     * Sets auto start
     */
    @Override
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        // The flag is saved through onUpdate.
        onUpdate();
    }

    @Override
    public synchronized void start() throws FabricException {
        checkInitialized();
        if (!isStarted) {
            try {
                startForwarder();
                checkConfiguration();
                resolveListeners();
                monitorThread = FabricThreadManager.getInstance().createThread(
                        "FSYS:LogMonitor",
                        "Monitors log files.",
                        new LogMonitorRunnable());
                monitorThread.start();
                clearLastError();
                isStarted = true;
            } catch (FabricException exception) {
                // On failure the error is kept for getLastError and the forwarder is stopped
                // before rethrowing; isStarted stays false.
                setLastError(exception);
                stopForwarder();
                throw exception;
            }
        }
    }

    private void startForwarder() throws FabricException {
        if (forwarder != null) {
            forwarder.start();
            LogMonitorConfiguration configuration = forwarder.getMonitorConfiguration(this.configuration);
            if (configuration != null) // configuration changed
                setConfiguration(configuration);
        }
    }

    /**
     * Clears the removed flag left by a previous stop so the loop reopens those holders. Holders
     * with no listener get the type listener, or else a forwarder listener.
     */
    private void resolveListeners() {
        holders.values().stream().filter(holder -> holder.removed).forEach(holder -> holder.removed = false);
        holders.values().stream().filter(holder -> holder.listener == null).forEach(holder -> {
            LogMonitorListener listener = typeListeners.get(holder.source.getSourceType());
            if (listener != null)
                holder.listener = listener;
            else if (forwarder != null)
                holder.listener = forwarder.new Listener(holder.source);
            else
                LogMonitor.logError("Listener is not set for source '" + holder.source + "'.");
        });
    }

    @Override
    public synchronized void stop() {
        if (isStarted) {
            stopForwarder();
            if (monitorThread != null) {
                monitorThread.interrupt();
                monitorThread = null;
            }
            closeAllHolders();
            isStarted = false;
        }
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    private void stopForwarder() {
        if (forwarder != null)
            forwarder.stop();
    }

    /**
     * Copies under the monitor lock so the tailing thread iterates a snapshot while sources are
     * added or removed.
     */
    private synchronized List<ListenerHolder> getHolders() {
        return new ArrayList<>(holders.values());
    }

    /**
     * Takes the same mutex the loop holds while creating an executor. Once removed is set, the
     * loop never gives this holder a new executor.
     */
    private void closeHolder(ListenerHolder holder) {
        if (holder != null) {
            synchronized (holder.mutex) {
                holder.removed = true;
                if (holder.executor != null) {
                    holder.executor.close();
                    holder.executor = null;
                }
            }
        }
    }

    private void closeAllHolders() {
        // Closes each holder but leaves it in the map.
        holders.forEach((path, holder) -> closeHolder(holder));
    }


    private void checkConfiguration() throws FabricException {
        checkInitialized();
        checkConfiguration(configuration);
    }

    private static void checkConfiguration(LogMonitorConfiguration configuration) throws FabricException {
        if (configuration == null)
            throw new FabricException("Configuration is not available.");
    }

    private void checkInitialized() throws FabricException {
        if (!isInitialized)
            throw new FabricException("Log Monitor is not initialized.");
    }


    /**
     * Tails the log files of all active holders until the monitor is stopped.
     */
    private class LogMonitorRunnable implements Runnable {
        @Override
        public void run() {
            while (isStarted && !Thread.currentThread().isInterrupted()) {
                long totalRead = 0;
                for (ListenerHolder holder : getHolders()) {
                    synchronized (holder.mutex) {
                        if (!holder.removed && holder.executor == null && holder.listener != null) {
                            Path path = Paths.get(holder.source.getLogFilename());
                            RotationResolver resolver = null;
                            try {
                                resolver = new SimpleRotationResolver(
                                        new RotationFilesListByFilenameProvider(
                                                new AlvitraLogRotationFilenameProvider()),
                                        path);
                            } catch (IOException exception) {
                                String error = "Creating Rotation Resolver for log file '" + path + "' failed.";
                                Trace.logError(this, error);
                                try {
                                    // Exceptions from the listener are swallowed so one listener
                                    // cannot end the loop.
                                    holder.listener.onException(new IOException(error, exception));
                                } catch (Throwable tx) {
                                    // ignore
                                }
                            }
                            // The tailer is still created when building the resolver failed, with
                            // resolver left null.
                            holder.executor = new FileTailerExecutor(
                                    new FileTailerInputStream(
                                            path,
                                            holder.source.getLinesOffset(),
                                            resolver));
                            holder.executor.addListener(holder.listener);
                            // Limits are applied only when positive; otherwise the executor keeps
                            // its own defaults.
                            if (configuration.getMaxBlockSize() > 0)
                                holder.executor.setMaxBlockSize(configuration.getMaxBlockSize());
                            if (configuration.getMaxSizeOnIteration() > 0)
                                holder.executor.setMaxReadOnOneExecute(configuration.getMaxSizeOnIteration());
                        }
                    }
                    // The volatile field is read once into a local because closeHolder may set it
                    // to null concurrently, and execute runs outside the mutex.
                    FileTailerExecutor executor = holder.executor;
                    if (executor != null)
                        totalRead += executor.execute();
                }
                if (totalRead != 0)
                    continue;
                try {
                    Thread.sleep(configuration.getInterval());
                } catch (InterruptedException exception) {
                    // An interrupted sleep, as caused by stop, clears isStarted and ends the loop.
                    isStarted = false;
                    break;
                }
            }
            closeAllHolders();
        }
    }

    /**
     * Binds one source to its listener and its lazily created tailer; mutex guards the executor's
     * creation and closing against the tailing thread.
     */
    private static class ListenerHolder {
        LogEventSource source;
        LogMonitorListener listener;
        volatile FileTailerExecutor executor;
        boolean removed = false;
        final Object mutex = new Object();

        ListenerHolder(LogEventSource source) {
            this.source = source;
        }

        ListenerHolder(LogEventSource source, LogMonitorListener listener) {
            this.source = source;
            this.listener = listener;
        }

        /**
         * An executor that already exists keeps the listener it was given when it was created.
         */
        void setListener(LogMonitorListener listener) {
            synchronized (mutex) {
                this.listener = listener;
            }
        }
    }

    static class AlvitraLogRotationFilenameProvider implements RotationFilenameProvider {
        @Override
        public boolean isRotation(String filename, String rotatedFilename) {
            // Delegates to ContainerLogger.isArchive to decide whether rotatedFilename counts as a
            // rotation of filename.
            return ContainerLogger.isArchive(filename, rotatedFilename);
        }
    }

    private void onUpdate() {
        // Every change refreshes the timestamp; without a factory, nothing is saved.
        timeStamp = System.currentTimeMillis();
        try {
            if (factory != null) {
                factory.saveObject(this);
                LogMonitor.logInfo("Object saved.");
            }
        } catch (FabricException exception) {
            // Save failures are logged rather than thrown, so the mutator that called this still
            // completes.
            logException(exception, "Saving Log Monitor object failed.");
        }
    }


    @Override
    public String getVersion() {
        return Version.getVersion();
    }

    @Override
    public Date getUpdateTimestamp() {
        // A timestamp of 0 or less yields null, for example after setUpdateTimestamp(0).
        return timeStamp > 0 ? new Date(timeStamp) : null;
    }

    void setUpdateTimestamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public Date getLastEventTimestamp() {
        return forwarder != null ? forwarder.getLastEventTime() : null;
    }

    @Override
    public LogEventForwarderState getForwarderState() {
        // Without a forwarder, the state is reported as DISCONNECTED.
        return forwarder != null ? forwarder.getState() : LogEventForwarderState.DISCONNECTED;
    }

    @Override
    public String getLastError() {
        return lastError;
    }

    void setLastError(String error) {
        this.lastError = error;
    }

    void setLastError(Throwable exception) {
        // The exception is formatted with "\n" as the line separator.
        setLastError(Utils.formatException(exception, "\n"));
    }

    void clearLastError() {
        this.lastError = null;
    }


    @Override
    public void forwardExternalEvent(MapEvent event) {
        try {
            // Forwarded only when the forwarder is running and the event's sourceType is
            // registered; an SDOException while reading the property drops the event.
            if (forwarder != null && forwarder.isStarted() &&
                    existsExternalSourceType(event.getEventStringProperty("sourceType")))
                forwarder.raiseExternalEvent(event);
        } catch (SDOException sdox) {
            // ignore
        }
    }

    public static void logException(Throwable exception) {
        logException(exception, true);
    }

    public static void logException(Throwable exception, boolean printStackTrace) {
        Trace.logException(LogMonitor.class, exception, printStackTrace);
    }

    public static void logException(Throwable exception, String message) {
        logException(exception, message, true);
    }

    public static void logException(Throwable exception, String message, boolean printStackTrace) {
        // The exception is logged first, then the message as an error.
        logException(exception, printStackTrace);
        LogMonitor.logError(message);
    }

}
