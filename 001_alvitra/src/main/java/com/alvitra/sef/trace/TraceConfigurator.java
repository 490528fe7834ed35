/*
 * Process-wide singleton that turns text commands into Trace enable, disable and broadcast calls,
 * and sets up a shared Logger. Log output is switched on with enableLog before init. init then
 * creates a ContainerLogger, unless a Logger was supplied, and initialises AbstractTrace before
 * installing that Logger for all classes. AbstractComponentLogger instances read the Logger
 * through getLogger when they are built.
 */
package com.alvitra.sef.trace;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sef.container.ContainerLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TraceConfigurator {

  private static TraceConfigurator instance = null;

  /**
   * Set by either enableLog overload and cleared again if the ContainerLogger cannot be created.
   */
  private boolean logEnabled = false;
  private String logFilename;
  private String logDefaultFilename;
  private File logFile;
  private Logger logger;

  /**
   * Appends ".*" to each name, so "a.b" becomes "a.b.*", and returns a new list.
   */
  static List<String> getWildcarded(List<String> classes) {
    List<String> res = new ArrayList<>(classes.size());
    res.addAll(classes.stream().map(s -> s + ".*").collect(Collectors.toList()));
    return res;
  }

  public static TraceConfigurator getInstance() {
    if (instance == null) {
      synchronized (TraceConfigurator.class) {
        if (instance == null) {
          instance = new TraceConfigurator();
        }
      }
    }
    return instance;
  }

  private TraceConfigurator() {
  }

  /**
   * Enables tracing. Accepted forms: empty (all classes at DEBUG), a level name (all classes),
   * or '(' class_name [',' class_name]* ')' optionally followed by a level name (DEBUG if omitted).
   *
   * @param text tracing parameters. Null is ignored.
   */
  public synchronized void enable(String text) throws TraceConfigurationException {
    if (text != null) {
      text = text.trim();
      if (text.length() == 0) {
        doEnableAll(Trace.Level.DEBUG);
      } else {
        // Without '(' the whole trimmed text is treated as a level name for every class.
        int open = text.indexOf('(');
        if (open == -1) {
          doEnableAll(Trace.Level.fromString(text));
        } else {
          check(open == 0, "invalid syntax: '(' is not first character.");
          int close = text.indexOf(')');
          check(close != -1, "invalid syntax: ')' missed.");
          String classNames = text.substring(open + 1, close);
          check(classNames.length() != 0, "invalid syntax: classes inside of '()' missed.");
          // Only the first ')' counts. "(a.B, c.D)" ends at ')' and enables both classes at DEBUG,
          // while "(a.B)INFO" passes "INFO" to fromString.
          doEnable(StringUtils.splitWithTrim(classNames, ','),
                  (close == text.length() - 1) ? Trace.Level.DEBUG : Trace.Level.fromString(text.substring(close + 1)));
        }
      }
    }
  }

  void doEnableAll(Trace.Level level) throws TraceConfigurationException {
    Trace.enable("*", level);
  }

  void doEnable(List<String> classNames, Trace.Level level) throws TraceConfigurationException {
    // A "*" anywhere in the list enables every class and ignores the other names.
    if (classNames.contains("*")) {
      doEnableAll(level);
    } else {
      for (String className : classNames) {
        Trace.enable(className, level);
      }
    }
  }

  /**
   * Stricter than enable: there is no level part, ')' must be the last character, and empty text
   * disables all classes. Text without '(' fails the first check because indexOf returns -1.
   */
  public synchronized void disable(String text) throws TraceConfigurationException {
    if (text != null) {
      text = text.trim();
      if (text.length() == 0) {
        doDisableAll();
      } else {
        int open = text.indexOf('(');
        check(open == 0, "invalid syntax: '(' is not first character.");
        int close = text.indexOf(')');
        check(close != -1, "invalid syntax: ')' missed.");
        check(close == text.length() - 1, "invalid syntax: ')' is not last character.");
        String classNames = text.substring(open + 1, close);
        check(classNames.length() != 0, "invalid syntax: classes inside of '()' missed.");
        doDisable(StringUtils.splitWithTrim(classNames, ','));
      }
    }
  }

  void doDisableAll() throws TraceConfigurationException {
    Trace.disable("*");
  }

  void doDisable(List<String> classNames) throws TraceConfigurationException {
    if (classNames.contains("*")) {
      doDisableAll();
    } else {
      for (String className : classNames) {
        Trace.disable(className);
      }
    }
  }

  public boolean isLogEnabled() {
    return logEnabled;
  }

  public void enableLog(String filename) {
    enableLog(filename, null);
  }

  public void enableLog(String filename, String defaultFilename) {
    // A null filename is ignored and leaves any earlier settings in place.
    if (filename != null) {
      this.logFilename = filename;
      this.logDefaultFilename = defaultFilename;
      this.logEnabled = true;
    }
  }

  /**
   * A Logger supplied here takes priority, because initLog then skips creating a ContainerLogger
   * and logFile stays null.
   */
  public void enableLog(Logger logger) {
    if (logger != null) {
      this.logger = logger;
      this.logEnabled = true;
    }
  }

  public void init(boolean redirectSystemOutput) {
    // initLog must run first so that the Logger exists when initTraceImpl passes it to Trace.
    initLog(redirectSystemOutput);
    initTraceImpl();
  }

  public void init(boolean redirectSystemOutput, String configFilename) {
    init(redirectSystemOutput);
    Trace.setConfigurationFile(configFilename);
  }

  public void init(boolean redirectSystemOutput, String configFilename, String logFilename) {
    // enableLog runs before init so that initLog sees logEnabled and the filename.
    enableLog(logFilename);
    init(redirectSystemOutput);
    Trace.setConfigurationFile(configFilename);
  }

  void initLog(boolean redirectSystemOutput) {
    if (logEnabled) {
      try {
        if (logger == null) {
          logger = new ContainerLogger(logFilename, logDefaultFilename);
          logFile = ((ContainerLogger) logger).getFile();

          if (redirectSystemOutput) {
            ((ContainerLogger) logger).redirectSystemOutput();
          }
        }
      } catch (IOException e) {
        System.err.println("ERROR: Initialization of Container Logger failed: " + e.toString());
        System.err.println("ERROR: Container Logger disabled.");
        // If creation fails, logging is disabled, so initTraceImpl leaves the Trace loggers
        // unchanged.
        logEnabled = false;
      }
    }
  }

  void initTraceImpl() {
    AbstractTrace.init();
    if (logEnabled) {
      Trace.setLogger("*", logger);
    }
  }

  static void check(boolean condition, String message) throws TraceConfigurationException {
    if (!condition) {
      throw new TraceConfigurationException(message);
    }
  }

  public File getLogFile() {
    return logFile;
  }

  public Logger getLogger() {
    return logger;
  }

  public void setBroadcast(String classNames, boolean broadcast) {
    // Null, empty or "*" all mean every class; otherwise a comma-separated list is split and
    // trimmed, and each entry is set one by one.
    if (classNames == null || classNames.isEmpty() || classNames.equalsIgnoreCase("*")) {
      setBroadcastAll(broadcast);
    } else {
      for (String className : StringUtils.splitWithTrim(classNames, ',')) {
        Trace.setBroadcast(className, broadcast);
      }
    }
  }

  public void setBroadcastAll(boolean broadcast) {
    Trace.setBroadcast("*", broadcast);
  }
}
