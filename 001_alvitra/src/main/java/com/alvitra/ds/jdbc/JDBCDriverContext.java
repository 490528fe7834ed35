/*
 * Prepares the process-wide runtime context and trace logging before the driver uses a store
 * described by BaseStoreProperties. initialize acts only for the "runtime:" connection type. If
 * the runtime is already active, it checks that the requested working dir and DDX match the ones
 * recorded in system properties, or fills in a default database path. Otherwise it starts the
 * runtime from the given working dir. The system properties alvitra.runtime.startup.dir and
 * alvitra.runtime.deployment.dir carry the state between these paths. initTraces is independent
 * and configures logging from traceLevel or traceConfig.
 */
package com.alvitra.ds.jdbc;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.persist.BaseStoreProperties;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeState;
import com.alvitra.sef.container.ContainerLogger;
import com.alvitra.sef.trace.TraceConfigurator;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/*
This class encapsulates context initialization and
tracing initialization.
 */
public class JDBCDriverContext {

    /**
     * The class-level lock serialises the active check and initRuntime across threads, so
     * concurrent callers cannot both start a runtime.
     */
    public static synchronized void initialize(BaseStoreProperties props) throws Exception {
        String connType = props.getProperty("connection_type");
        // Any other connection type leaves the properties and runtime untouched.
        if (connType.equals("runtime:")) {

            String startUpDir = props.getProperty("runtimeWorkingDir");
            String deploymentCtx = props.getProperty("ddx");

            // runtime context is initialized, do not modify
            if (RuntimeState.isActive()) {
                String currentWorkingDir = System.getProperty("alvitra.runtime.startup.dir");
                if (startUpDir != null && startUpDir.length() > 0) {
                    // An explicit working dir must resolve to the running one; for example, "./rt"
                    // and "/home/u/rt" match when the current dir is /home/u.
                    if (startUpDir.length() > 0 && !compareFolderPaths(currentWorkingDir, startUpDir)) {
                        throw new SQLException("Runtime Context already initialized in '" + currentWorkingDir + "' working dir.");
                    }
                } else {
                    // default location is used, point the database at the runtime's dscache
                    String database = System.getProperty("alvitra.runtime.startup.dir") + File.separatorChar + ".dscache" + File.separatorChar + "dtspace";
                    // A leading ~ becomes user.home, so "~/rt/.dscache/dtspace" turns into
                    // "/home/u/rt/.dscache/dtspace".
                    if (database.startsWith("~")) {
                        String userHome = System.getProperty("user.home");
                        database = userHome + database.substring(1);
                    }
                    if (database.length() == 0) {
                        throw new SQLException("Dataspace is not set.");
                    }
                    // Overwrites any database property the caller supplied.
                    props.setProperty("database", database);
                }

                //DDX check
                if (deploymentCtx != null) {
                    // With no deployment dir recorded, the running DDX is taken as ".", so a
                    // requested DDX must canonicalise to the process's current directory.
                    String currentDdx = System.getProperty("alvitra.runtime.deployment.dir") != null ? System.getProperty("alvitra.runtime.deployment.dir") : ".";
                    if (!compareFolderPaths(currentDdx, deploymentCtx)) {
                        throw new SQLException("Runtime Context already initialized and uses DDX from '" + currentDdx + "' dir.");
                    }
                }
            }
            // initialize runtime which uses startup working directory
            else {
                // Starting a new runtime needs an explicit working dir; no default is derived
                // here.
                if (startUpDir != null && startUpDir.length() > 0) {
                    initRuntime(props, startUpDir, deploymentCtx);
                } else {
                    throw new SQLException("Initialization failed. Runtime Context working dir is not specified.");
                }
            }
        }
    }

    /**
     * Canonical forms make relative paths, ".." segments and symlinks compare equal to their
     * resolved targets; the IOException getCanonicalPath can throw propagates to initialize.
     */
    private static boolean compareFolderPaths(String path1, String path2) throws IOException {
        File file1 = new File(path1);
        File file2 = new File(path2);
        return file1.getCanonicalPath().equals(file2.getCanonicalPath());
    }

    private static void initRuntime(BaseStoreProperties props, String startUpDir, String deploymentCtx) throws UtilitiesException {
        String dsCacheLocation = startUpDir + File.separatorChar + ".dscache";
        // When exist is true, both startUpDir and its .tfcache subdir must already be present.
        // Only .dscache is ever created here.
        boolean ifExist = props.isPropertyExist("exist") && Boolean.parseBoolean(props.getProperty("exist"));
        if (ifExist &&
                (!FileIOUtils.fileAvailable(startUpDir) ||
                        !FileIOUtils.fileAvailable(startUpDir + File.separatorChar + ".tfcache"))) {
            throw new UtilitiesException("Specified runtime dir '" + startUpDir + "' does not exist. Initialization failed.");
        }

        if (!FileIOUtils.fileAvailable(dsCacheLocation)) {
            FileIOUtils.newFileDir(dsCacheLocation);
        }
        // Later initialize calls compare against this value once the runtime is active.
        System.setProperty("alvitra.runtime.startup.dir", startUpDir);

        // set deployment context if provided, else use default
        if (deploymentCtx != null) {
            System.setProperty("alvitra.runtime.deployment.dir", deploymentCtx);
        }

        // The driver's class loader is made the context loader while RuntimeContext is obtained,
        // and the finally restores the caller's loader even if that call throws.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(JDBCDriver.class.getClassLoader());
            RuntimeContext ctx = RuntimeContext.getInstance();
            DataspaceStoreManager.setRuntimeContext(ctx);
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    /**
     * Does nothing unless traceLevel or traceConfig is set; when both are set, traceLevel wins and
     * traceConfig is ignored.
     */
    public static void initTraces(BaseStoreProperties props) {
        String traceLevel = props.getProperty("traceLevel");
        String traceConfig = props.getProperty("traceConfig");
        if (traceLevel != null || traceConfig != null) {
            String defaultTraceLogFile = "./streamscapejdbcdriver.log";
            String traceLogFile = props.getProperty("traceLogFile");
            if (traceLogFile == null)
                traceLogFile = defaultTraceLogFile;
            boolean redirectSystemOut = false;
            try {
                redirectSystemOut = props.isPropertyExist("redirectSystemOut")
                        && Boolean.parseBoolean(props.getProperty("redirectSystemOut"));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            try {
                TraceConfigurator.getInstance().enableLog(new ContainerLogger(traceLogFile, defaultTraceLogFile, true));
                Trace.setLogger("*", TraceConfigurator.getInstance().getLogger());
                if (redirectSystemOut) {
                    ((ContainerLogger) TraceConfigurator.getInstance().getLogger()).redirectSystemOutput();
                }
                if (traceLevel != null) {
                    // Unrecognised levels fall back to ERROR, so "warn" gives ERROR.
                    Trace.Level level = Trace.Level.ERROR;
                    if (traceLevel.equalsIgnoreCase("debug"))
                        level = Trace.Level.DEBUG;
                    else if (traceLevel.equalsIgnoreCase("info"))
                        level = Trace.Level.INFO;
                    // With the tlp protocol, client and library HTTP tracing is also switched off.
                    if (props.getProperty("remote_protocol_type").equalsIgnoreCase("tlp")) {
                        Trace.disable("com.alvitra.cli.http.*");
                        Trace.disable("com.alvitra.lib.http.*");
                    }
                    // Network HTTP tracing is disabled whatever the protocol.
                    Trace.disable("com.alvitra.sef.network.http.*");
                    Trace.enable("*", level);
                } else if (traceConfig != null) {
                    Trace.setConfigurationFile(traceConfig);
                }
            } catch (Exception exception) {
                // Trace setup failures go to stderr and never reach the caller.
                System.err.println("Failed to initialize traces. Cause: " + exception.getMessage());
            }
        }
    }
}
