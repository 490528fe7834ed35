/*
 * Command-line entry point and lifecycle for a node container. `main` hands its arguments to
 * `ContainerLauncher`, which parses them into a launch mode, checks the per-node lock file, sets
 * up traces and the runtime context, then builds the `Container` through `ContainerFactory` and
 * calls `init` with itself as launcher, followed by `start`. The container keeps `isInitialized`
 * and `isStarted` flags, so each lifecycle call acts only on a real change of state. The shutdown
 * listener registered during `init` runs `stop`, `destroy`, context unload and lock cleanup in
 * that order. In console mode, a daemon worker polls standard input for a 'shutdown' command.
 */
package com.alvitra.sef.container;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.Version;
import com.alvitra.lib.concurrent.worker.SingleTaskDaemonWorker;
import com.alvitra.lib.utils.Banner;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.ShutdownListener;
import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.runtime.deploy.DeployUtils;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractContainer;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;
import com.alvitra.sef.trace.TraceConfigurator;
import com.alvitra.sef.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public class Container extends AbstractContainer implements FabricContainer {

   /**
    * Compared against the lowercased argument, so this value must stay lowercase to ever match.
    */
   public final static String NO_JOIN_PARAMETER = "-no-join";
   /**
    * Assigned by the `ContainerFactory` constructor and again in `initContainer`; `destroy` uses
    * it to destroy the factory as well.
    */
   protected static ContainerFactory containerFactory;

   //----------------------------------------------------------------------------------------
   public static void main (String[] args) {
      new ContainerLauncher().launch(args);
   }

   protected Container () {
      logInfo("Container created.");
   }

   /**
    * Reruns the stored launcher only when the container is not initialized, for example after
    * `destroy`, and only if it was initialized through a launcher. `run` reuses the launch mode
    * that was parsed earlier.
    */
   public synchronized void relaunch () {
      if (!isInitialized && launcher != null) launcher.run();
   }

   public void init () throws FabricException {
      // With a null launcher, `relaunch` and `printBanner` do nothing.
      init(null);
   }

   protected void init (ContainerLauncher launcher) throws FabricException {
      // `isInitialized` is set only after `doInit` returns, so a `FabricException` leaves the
      // container uninitialized and `init` can be called again.
      if (!isInitialized) {
         this.launcher = launcher;
         doInit();

         // `isUpdated` is raised in `doInit` when default logger parameters had to be created.
         if (isUpdated) {
            onUpdate();
         }

         isInitialized = true;
      }
   }

   protected void doInit () throws FabricException {
      // Null means no logger parameters were supplied. Defaults are created, and `isUpdated` makes
      // `init` call `onUpdate`.
      if (loggerParameters == null) {
         loggerParameters = new ContainerLoggerParameters();
         isUpdated = true;
      }

      loggerParameters.init(this);

      // set logger parameters to the container logger
      Logger logger = TraceConfigurator.getInstance().getLogger();
      // Only a `ContainerLogger` accepts these parameters; any other logger type keeps its own
      // configuration.
      if (logger instanceof ContainerLogger) {
         ((ContainerLogger) logger).setParameters(loggerParameters);
      }

      getContext().setShutdownListener(new ContainerShutdownListener());
   }

   @Override
   protected void onUpdate () {
      super.onUpdate();
   }

   //----------------------------------------------------------------------------------------
   private void initShutdownInitiator () {
      // Only creates the worker; it is started in `doStart`, so this must run before `start`, as
      // `run` does.
      shutdownInitiator = createShutdownInitiator();
      Trace.logInfo(this, "Stdin Shutdown Initiator enabled.");
   }

   protected StdinShutdownInitiator createShutdownInitiator () {
      return new StdinShutdownInitiator();
   }

   //----------------------------------------------------------------------------------------
   @Override
   public void printBanner (PrintStream stream) {
       // Prints nothing when the container was initialized without a launcher.
       if (launcher != null) launcher.printBanner(stream);
   }

   public void start () {
      if (!isStarted) {
         logDebug("Container starting...");
         doStart();
         isStarted = true;
         logInfo("Container started.");
      }
   }

   protected void doStart () {
      // Null unless console mode was requested, so the default start does no other work.
      if (shutdownInitiator != null) shutdownInitiator.start();
   }

   public void stop () {
      if (isStarted) {
         logDebug("Container stopping...");
         doStop();
         isStarted = false;
         logInfo("Container stopped.");
      }
   }

   protected void doStop () {
   }

   public void destroy () {
      // Also destroys the shared factory. Clearing `isInitialized` lets `relaunch` run the
      // launcher again.
      if (isInitialized) {
         logDebug("Container destroying...");
         doDestroy();
         if (containerFactory != null) containerFactory.destroy();
         isInitialized = false;
         logInfo("Container destroyed.");
      }
   }

   protected void doDestroy () {
   }

   protected void onContextUnload () {
   }

   @Override
   public ContainerLoggerParameters getLoggerParameters () {
      return loggerParameters;
   }

   /**
    * Runs the orderly shutdown. It stops and destroys the container, unloads the runtime context,
    * calls the `onContextUnload` hook, then removes the node lock file unless a restart is
    * required. It waits 100 ms before logging the final message.
    */
   protected class ContainerShutdownListener implements ShutdownListener {

      protected ContainerShutdownListener () {
         Container.this.logDebug("Container Shutdown Listener enabled.");
      }

      @Override
      public void onShutdown () {
         Container.this.logInfo("Container Shutdown initiated...");
         Container.this.stop();
         Container.this.destroy();
         AbstractRuntimeFactory.getContext().unload();
         Container.this.onContextUnload();
         ContainerLockSupport.getCurrentNodeLock().removeLockFileIfNoRestartRequired();
         Utils.sleep(100);
         System.out.println();
         Container.this.logInfo("Container shut down.");
      }
   };

   //----------------------------------------------------------------------------------------
   protected ContainerLoggerParameters loggerParameters = new ContainerLoggerParameters();

   /**
    * Transient fields hold runtime-only state and are excluded from Java serialization of the
    * container.
    */
   protected transient ContainerLauncher launcher;
   protected transient StdinShutdownInitiator shutdownInitiator;
   protected transient boolean isInitialized = false;
   protected transient boolean isUpdated = false;
   protected transient boolean isStarted = false;

   /**
    * Daemon worker that watches standard input for the 'shutdown' command. Any other input is
    * passed to `processOtherCommand`, which ignores it by default.
    */
   public static class StdinShutdownInitiator extends SingleTaskDaemonWorker {

      protected StdinShutdownInitiator () {
         super("FSYS:ShutdownInitiator.Stdin", "Initiates shutdown of the node (after receiving of 'shutdown' command).");
      }

      @Override
      protected void doExecute () throws FabricException {
         // Polls `available` every 500 ms instead of blocking in `read`, so each turn of the loop
         // can check `canWork` again.
         while (canWork()) {
            try {
               int available = System.in.available();
               if (available == 0) {
                  Utils.sleep(500);
                  continue;
               }
               // Reads at most 32 bytes, so longer input is split across iterations. Unfilled
               // bytes stay zero, and `trim` strips them along with the newline. For example,
               // typing "Shutdown" plus Enter gives 9 bytes and 23 zeros, which become "Shutdown"
               // and then "shutdown" after lowercasing.
               byte[] buffer = new byte[32];
               System.in.read(buffer);
               String command = (new String(buffer)).trim().toLowerCase();

               if (command.equals("shutdown")) {
                  doShutdown(command);
               } else {
                  processOtherCommand(command);
               }
            }
            catch (IOException e) {
               Trace.logException(this, e, true);
               Trace.logError(this, "Waiting of 'shutdown' command interrupted.");
               return;
            }
         }
      }

      protected void doShutdown (String command) {
         Container.doShutdown(StdinShutdownInitiator.class, command);
      }

      protected void processOtherCommand (String command) {
      }

   }

   /**
    * Logs with `cls` as the trace source, then exits the JVM with status 0. No container method is
    * called directly here.
    */
   public static void doShutdown (Class cls, String command) {
      Trace.logInfo(cls, "Command '" + command + "' received. Shutdown initiated...");
      System.exit(0);
   }

   /**
    * For example, a node named "node1" gets "node1.log".
    */
   public static String getDefaultLogFilename (String nodeName) {
      return nodeName + ".log";
   }

   /**
    * These helpers always log under `Container.class`, even for subclasses.
    */
   protected void logError (String s) {
      Trace.logError(Container.class, s);
   }

   protected void logInfo (String s) {
      Trace.logInfo(Container.class, s);
   }

   protected void logDebug (String s) {
      Trace.logDebug(Container.class, s);
   }

   protected void logException (Throwable t) {
      Trace.logException(Container.class, t, true);
   }

   //----------------------------------------------------------------------------------------
   public static class ContainerLauncher {

      /**
       * `run` chooses a branch from the mode. HELP and VERSION skip the lock check.
       */
      public enum LaunchMode {HELP, VERSION, INIT, MAINTAIN, START}

      /**
       * `logRedirectSystemOutput` is passed to `TraceConfigurator.init`. The two-argument `launch`
       * turns it off when a log filename is given.
       */
      protected boolean logEnabled = false;
      protected boolean logRedirectSystemOutput = true;
      protected boolean logBroadcast = false;
      protected boolean initShutdownInitiator = false;
      protected LaunchMode launchMode;
      protected String deploymentDir;
      protected CtxDeploymentDescriptor deploymentDescriptor;
      protected String traceConfigFilename;
      protected String logFilename;

      /**
       * Without parsed arguments, `deploymentDir` is taken from the
       * `alvitra.runtime.deployment.dir` system property the first time the descriptor is read.
       */
      public void launch () {
         launch(null, null);
      }

      /**
       * Programmatic start that skips argument parsing. It always uses START mode and never
       * enables the console shutdown initiator. Any failure prints the stack trace and exits with
       * status 1.
       */
      public void launch (String traceConfigFilename, String logFilename) {
         this.traceConfigFilename = traceConfigFilename;
         if (logFilename != null) {
            this.logFilename = logFilename;
            logEnabled = true;
            logRedirectSystemOutput = false;
         }

         // The lock is checked before traces or the runtime are touched, so a second instance
         // stops early.
         checkLockFile();

         // start initialization
         try {
            initTracesAndPrintBanner();
            initRuntime(LaunchMode.START);
            initContainer().start();
         }
         catch (Throwable throwable) {
            throwable.printStackTrace();
            System.err.println("Container exiting...");
            System.exit(1);
         }
      }

      public void launch (String[] args) {
         parseArgs(args);

         // Help and version output can be printed while another node holds the lock.
         if (launchMode != LaunchMode.HELP && launchMode != LaunchMode.VERSION) {
            checkLockFile();
         }

         run();
      }

      /**
       * Resolves the startup directory from the deployment descriptor. The lock is taken only if
       * the lock directory exists. Stale lock and fail files are removed first; if the lock file
       * still exists afterwards, it is treated as held. Any exception ends the process through
       * `exit`.
       */
      protected void checkLockFile () {
         try {
            ContainerLockSupport.CurrentNodeLock currentNodeLock = ContainerLockSupport.getCurrentNodeLock();
            currentNodeLock.setUpDir(RuntimeContext.getStartupDir(getDeploymentDescriptor()));

            if (currentNodeLock.existsLockFileDirectory()) {
               if (currentNodeLock.isLockedByAnotherVM()) {
                  exit("Lock file is locked by another application.");
               }

               currentNodeLock.removeLockFile();
               currentNodeLock.removeLockFailFile();

               if (currentNodeLock.existsLockFile()) {
                  exit("Lock file is locked by another application.");
               }

               currentNodeLock.lock();
               currentNodeLock.writePidToLockFile();
            }
         }
         catch (Exception exc) {
            exit("Acquiring lock file failed. Cause: " + exc.getMessage());
         }
      }

      /**
       * An empty argument list prints usage and exits with status 1. Option names are lowercased,
       * so they are case-insensitive, but values are read from the original array and keep their
       * case. `-h` and `-version` stop the loop, so later arguments, even unknown ones, are
       * ignored.
       */
      protected void parseArgs (String[] args) {
         if (args.length == 0) exit();

         for (int i = 0; i < args.length; ++i) {
            String arg = args[i].toLowerCase();

            if (arg.equals("-h") || arg.equals("-help")) {
               checkLaunchMode();
               launchMode = LaunchMode.HELP;
               break;
            } else if (arg.equals("-version")) {
               checkLaunchMode();
               launchMode = LaunchMode.VERSION;
               break;
            } else if (arg.equals("-init")) {
               checkLaunchMode();
               launchMode = LaunchMode.INIT;
            } else if (arg.equals("-maintain")) {
               checkLaunchMode();
               launchMode = LaunchMode.MAINTAIN;
            } else if (arg.equals("-start")) {
               checkLaunchMode();
               launchMode = LaunchMode.START;
            } else if (arg.equals("-no-tlp")) {
               RuntimeContext.setNoTlpMode(true);
            } else if (arg.equals(NO_JOIN_PARAMETER)) {
               RuntimeContext.setNoJoinMode(true);
            } else if (arg.equals("-admin")) {
               // Consumes the following argument as the value, so "-admin 9999" advances `i` past
               // 9999.
               i++;
               if (i >= args.length) {
                  exit("Parsing error: value of '-admin' parameter missed.");
               }
               RuntimeContext.setAdminMode(true, args[i]);
            } else if (arg.equals("-ddx")) {
               if (deploymentDir != null) {
                  exit("Parsing error: several '-ddx' parameters specified.");
               }
               i++;
               if (i >= args.length) {
                  exit("Parsing error: value of '-ddx' parameter missed.");
               }
               deploymentDir = args[i];
            } else if (arg.equals("-log")) {
               if (logEnabled) {
                  exit("Parsing error: several '-log' parameters specified.");
               }
               // The value is optional: in "-log -start" no filename is taken and -start is parsed
               // next, while "-log node.log" sets the file.
               if ((i + 1) < args.length && !args[i + 1].startsWith("-")) {
                  i++;
                  logFilename = args[i];
               }
               logEnabled = true;
            } else if (arg.equals("-log-broadcast")) {
               if (logBroadcast) {
                  exit("Parsing error: several 'log-broadcast' parameters specified.");
               }
               logBroadcast = true;
            } else if (arg.equals("-c") || arg.equals("-console")) {
               if (initShutdownInitiator) {
                  exit("Parsing error: several '-c' or '-console' parameters specified.");
               }
               initShutdownInitiator = true;
            } else {
               // Returns the index of the last argument consumed; the loop then increments it.
               i = parseOtherArg(arg, args, i);
            }
         }

         checkArgs();
      }

      /**
       * By default any unrecognised option is rejected. An override can consume values by
       * returning an advanced index.
       */
      protected int parseOtherArg (String arg, String[] args, int i) {
         exit("Parsing error: unknown parameter '" + args[i] + "'.");
         return i;
      }

      /**
       * Runs even after `-h` or `-version` stops the loop. INIT and START need `-ddx`; MAINTAIN is
       * not checked here.
       */
      protected void checkArgs () {
         if (launchMode == null) {
            launchMode = LaunchMode.HELP;
         }
         if ((launchMode == LaunchMode.INIT || launchMode == LaunchMode.START) && (deploymentDir == null)) {
            exit("Error: Mandatory parameter '-ddx' missed.");
         }
      }

      protected void checkLaunchMode () {
         // Called before each mode assignment, so a second mode option is rejected.
         if (launchMode != null) {
            exit("Parsing error: only one of the parameters '-h[elp]', '-version', '-init', '-maintain' or '-start' must be specified.");
         }
      }

      protected void run () {
         try {
            // `launchMode` is never null here, because `checkArgs` defaults it to HELP.
            switch (launchMode) {
               case HELP:
                  printUsage();
                  break;
               case VERSION:
                  printBanner();
                  break;
               case INIT:
                  initTracesAndPrintBanner();
                  initRuntime(LaunchMode.INIT);
                  // INIT only creates the object through the factory, without `init` or `start`,
                  // then exits with status 0.
                  getContainerFactory().create();
                  System.exit(0);
                  break;
               case MAINTAIN:
                  initTracesAndPrintBanner();
                  initRuntime(LaunchMode.MAINTAIN);
                  Container container = initContainer();
                  // Must come before `start`, because `doStart` starts the worker only if it
                  // already exists.
                  if (initShutdownInitiator) container.initShutdownInitiator();
                  container.start();
                  break;
               case START:
                  initTracesAndPrintBanner();
                  initRuntime(LaunchMode.START);
                  container = initContainer();
                  if (initShutdownInitiator) container.initShutdownInitiator();
                  container.start();
                  break;
            }
         }
         catch (Throwable throwable) {
            throwable.printStackTrace();
            System.err.println("Container exiting...");
            System.exit(1);
         }
      }

      /**
       * Constructing the factory already stores it in `containerFactory`. Passing `this` to `init`
       * gives the container its launcher for `relaunch` and `printBanner`.
       */
      protected Container initContainer () throws FabricException {
         containerFactory = getContainerFactory();
         Container container = containerFactory.create();
         container.init(this);
         return container;
      }

      protected ContainerFactory getContainerFactory () {
         return new ContainerFactory(RuntimeContext.getInstance());
      }

      protected void printUsage () {
         printDescription(System.out);
         System.out.println("\n    " + Version.getVersionString() + "\n    Copyright (c) 2015-2025 Northwind Systems\n");

         printParametersList();
         printParametersDescription();
      }

      /**
       * The banner goes to `System.out` before trace setup. A second copy is printed after
       * `initTraces` only when logging is enabled, by which time trace setup may have redirected
       * system output.
       */
      protected void initTracesAndPrintBanner () throws Exception {
         printBanner();
         initTraces();
         printBannerInLog();
      }

      protected void printBannerInLog () {
         if (logEnabled) {
            printBanner();
         }
      }

      protected void printBanner () {
         printBanner(System.out);
      }

      public void printBanner (PrintStream stream) {
         printDescription(stream);
         Banner.printBanner(stream);
      }

      protected void printDescription (PrintStream stream) {
         stream.println("\n    TruFabric Task Node");
      }

      protected void printParametersList () {
         System.out.println("    Usage: " + getExecutableName() + " -version | -init | -maintain | -start\n" +
                            "\n" +
                            "                 -ddx <location_of_deployment_descriptor>\n" +
                            "               [ -dir <working_directory> ]\n" +
                            getJavaParametersHelp() +
                            "               [ -java-home <java_home_directory> ]\n" +
                            "               [ -log [<log_filename>] ]\n" +
                            "               [ -log-broadcast]\n" +
                            "               [ -no-tlp ]\n" +
                            "               [ -c | -console ]\n" +
                            "               [ -admin <URL> ]\n" +
                            "               [ -debug ]\n" +
                            "               [ -h | -help ]");
      }

      protected String getJavaParametersHelp () {
         return "               [ -java-cfg <jvm_options_filename> ]\n" +
                "               [ -java-args \"<jvm_options>\" ]\n";
      }

      protected void printParametersDescription () {
         System.out.println("\n    -version       Displays version information.\n");
         System.out.println("    -init          Initializes the node persistence cache.\n");
         System.out.println("    -maintain      Starts the node without a start-up of HTTP and XMPP Acceptors," +
                            " Discovery Module, Services.\n");
         System.out.println("    -start         Starts the node.\n");
         System.out.println("    -ddx           Location of the deployment descriptor archive (i.e. stdeploy.jar).\n" +
                            "                   Values containing spaces must be quoted.\n");
         System.out.println("    -dir           Working directory of the node.\n" +
                            "                   Default is the current directory. Values containing spaces must be quoted.\n" +
                            "                   This parameter is only supported when used with a platform-specific launcher.\n");
         printJavaParametersDescription();
         System.out.println("    -java-home     Path to Java Home directory (e.g. \"C:/Program Files/Java/jre8\").\n" +
                            "                   If this parameter is not specified, $STROOT/platform/jre is checked at first.\n" +
                            "                   If it is absent then a standard Java installation will be searched.\n" +
                            "                   $JAVA_HOME is used first and then the registry is used on the Windows platform.\n" +
                            "                   This parameter is only supported when used with a platform-specific launcher.\n" +
                            "                   Values containing spaces must be quoted.\n");
         System.out.println("    -log           Allows the node to write trace messages to a specified log file.\n" +
                            "                   Default is <NodeName>.log. Values containing spaces must be quoted.\n");
         System.out.println("    -log-broadcast Allows the node to broadcast trace messages as events (with event id [event.log.Trace]).\n");
         System.out.println("    -no-tlp        Starts the node without starting TLP acceptors.\n");
         System.out.println("    -c             Starts the node in console mode, allowing for 'shutdown' command to be typed into\n" +
                            "    -console       the standard input stream. This will shut down the node in an orderly fashion.\n");
         System.out.println("    -admin         Initializes and starts a special HTTP acceptor that can be used for administrative purposes.\n" +
                            "                   URL must have the following format: [$hostname:[(<NetworkInterface>):]]<Port>.\n" +
                            "                   Examples: 9999, $hostname:9999, $hostname:(eth0):9999, $hostname:(1):9999.\n");
         System.out.println("    -debug         Prints launcher debug information to a debug.log file.\n");
         System.out.println("    -h             Displays help information.\n" +
                            "    -help"
         );
      }

      protected void printJavaParametersDescription () {
         System.out.println("    -java-cfg      Path to the file containing JVM options.\n" +
                            "                   Default is " + getExecutableName() +
                            ".conf. Values containing spaces must be quoted.\n" +
                            "                   This parameter is only supported when used with a platform-specific launcher.\n");
         System.out.println("    -java-args     List of JVM options (e.g. \"-Xmx256m\"). Options must be quoted.\n" +
                            "                   This parameter is only supported when used with a platform-specific launcher.\n");
      }

      protected String getExecutableName () {
         return "tnode";
      }

      /**
       * Loads the descriptor, caching it. If the startup directory cannot be resolved,
       * `startupDir` stays empty and paths are relative to the current directory. A relative log
       * name is prefixed, so "/opt/node/" and "node1.log" give "/opt/node/node1.log". An absolute
       * log name is kept unchanged. The trace config file is always prefixed.
       */
      protected void initTraces () throws Exception {
         getDeploymentDescriptor();

         String startupDir = "";
         try {
            startupDir = RuntimeContext.getStartupDir(deploymentDescriptor) + "/";
         } catch (IOException e) {
            System.err.println("Invalid startup directory '" + e.getMessage() + ". Current directory will be used for Traces.\n");
         }

         if (logEnabled) {
            if (logFilename == null) logFilename = getLogFilename();
            TraceConfigurator.getInstance().enableLog(new File(logFilename).isAbsolute() ? logFilename : startupDir + logFilename);
         }

         if (traceConfigFilename == null) traceConfigFilename = getTraceFilename();
         TraceConfigurator.getInstance().init(logRedirectSystemOutput, startupDir + traceConfigFilename);
      }

      protected String getTraceFilename () {
         return "tnode.traces";
      }

      protected String getLogFilename () {
         return Container.getDefaultLogFilename(deploymentDescriptor.getContextName());
      }

      /**
       * Reads the descriptor on the first call only; later calls return the cached one.
       */
      protected CtxDeploymentDescriptor getDeploymentDescriptor () throws Exception {
         return deploymentDescriptor != null ? deploymentDescriptor : readDeploymentDescriptor();
      }

      private CtxDeploymentDescriptor readDeploymentDescriptor () throws Exception {
         if (deploymentDir == null) {
            deploymentDir = System.getProperty("alvitra.runtime.deployment.dir");
         }
         // Loads "<deploymentDir>/stdeploy.jar" with the default serializer, then destroys the
         // serializer factory.
         deploymentDescriptor = DeployUtils.getDeploymentDescriptor(deploymentDir + "/stdeploy.jar", XSerializerFactory.getInstance().getDefaultSerializer());
         XSerializerFactory.getInstance().destroy();
         return deploymentDescriptor;
      }

      protected void initRuntime (LaunchMode launchMode) {
         // Publishes the directory so later descriptor reads see it. INIT and MAINTAIN set their
         // own runtime flag, and START sets neither.
         System.setProperty("alvitra.runtime.deployment.dir", deploymentDir);
         if (launchMode == LaunchMode.INIT) RuntimeContext.setInitMode(true);
         else if (launchMode == LaunchMode.MAINTAIN) RuntimeContext.setMaintainMode(true);

         // The runtime's own banner is turned off because the launcher has already printed one.
         RuntimeContext.setPrintBanner(false);
         initRuntimeInstance();
         // Broadcast is enabled only after the runtime instance exists.
         if (logBroadcast) {
            TraceConfigurator.getInstance().setBroadcastAll(true);
         }
      }

      protected void initRuntimeInstance () {
         // initialize Context
         RuntimeContext.getInstance();
      }

      /**
       * Prints the message. Unless another VM holds the lock, it records the message in the fail
       * file and removes the lock file when no restart is required. It then calls `exit()`, which
       * always prints usage and exits with status 1.
       */
      protected void exit (String message) {
         System.err.println(message);
         try {
            if(!ContainerLockSupport.getCurrentNodeLock().isLockedByAnotherVM()) {
               ContainerLockSupport.getCurrentNodeLock().writeToLockFailFile(message);
               ContainerLockSupport.getCurrentNodeLock().removeLockFileIfNoRestartRequired();
            }
         }
         catch (IOException exc) {
            System.err.println("Checking lock file failed.");
         }
         exit();
      }

      protected void exit () {
         ContainerLockSupport.getCurrentNodeLock().removeLockFile();
         printUsage();
         System.exit(1);
      }

   }

}
