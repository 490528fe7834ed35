/*
 * Writes timestamped log lines for one named component, either to the Logger held by
 * TraceConfigurator or to standard output, and can also forward each message as an event through
 * LogEventSender. Each level method compares traceMask with its level, then calls log, which
 * prints first and broadcasts second. If a broadcast fails, broadcasting is switched off. The date
 * pattern, level and broadcast flag can all be changed after construction, and subclasses may
 * override sendEvent to send events somewhere else.
 */
package com.alvitra.sef.trace;

import com.alvitra.Logger;
import com.alvitra.Trace;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.Consumer;

abstract public class AbstractComponentLogger {
  protected String sourceType;
  protected String sourceName;
  protected String component;
  /**
   * One shared formatter, whose pattern and time zone are changed in place by setDateFormat and by
   * the constructor.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS");
  private boolean broadcast = false;
  /**
   * Holds the ordinal of the configured level; a message at level L is emitted only when this
   * value is at least L's ordinal.
   */
  private int traceMask = Trace.Level.INFO.ordinal();
  private Logger logger = null;

  protected AbstractComponentLogger(String sourceType, String sourceName, Trace.Level level, TimeZone timeZone) {
    this.sourceType = sourceType;
    this.sourceName = sourceName;
    // Dots become slashes, so a source name "a.b.C" appears in every line as "a/b/C".
    this.component = sourceName.replace('.', '/');
    this.traceMask = level.ordinal();
    // Read once here; a Logger configured on TraceConfigurator after construction is not picked
    // up, and a null one sends output to System.out.
    this.logger = TraceConfigurator.getInstance().getLogger();
    dateFormat.setTimeZone(timeZone);
  }

  public void logDebug(String msg) {
    logDebug(null, msg);
  }

  public synchronized void logInfo(String msg) {
    logInfo(null, msg);
  }

  public synchronized void logError(String msg) {
    logError(null, msg);
  }

  public synchronized void logDebug(String entity, String msg) {
    if (traceMask >= Trace.Level.DEBUG.ordinal()) {
      // The lambda reads the logger field only when it runs, and getPrinter has already ruled out
      // the null case.
      log("DEBUG", entity, msg, getPrinter(str -> logger.logDebug(str)));
    }
  }

  public synchronized void logInfo(String entity, String msg) {
    if (traceMask >= Trace.Level.INFO.ordinal()) {
      // The prefix "INFO " has a trailing space so it is as wide as "DEBUG" and "ERROR" in the
      // bracketed column.
      log("INFO ", entity, msg,  getPrinter( str -> logger.logInfo(str)));
    }
  }

  public synchronized void logError(String entity, String msg) {
    if (traceMask >= Trace.Level.ERROR.ordinal()) {
      log("ERROR", entity, msg, getPrinter( str -> logger.logError(str)));
    }
  }

  private Consumer<String> getPrinter(Consumer<String> loggerPrinter) {
    // Falls back to standard output whenever no Logger was available at construction.
    return logger != null ? loggerPrinter : System.out::println;
  }

  public void setDateFormat(String format) {
    dateFormat.applyPattern(format);
  }

  public void setBroadcast(boolean b) {
    broadcast = b;
  }

  public void setLogLevel(Trace.Level level) {
    traceMask = level.ordinal();
  }

  public  Trace.Level getLogLevel() {
    // Reverses the ordinal stored by setLogLevel or the constructor back into the enum constant.
    return Trace.Level.values()[traceMask];
  }

  public boolean isLogEnabled(Trace.Level level) {
    return traceMask >= level.ordinal();
  }

  protected void log(String prefix, String entity, String msg, Consumer<String> printer) {
    Date currentDate = new Date();
    // Printing always happens first, so a failing broadcast never loses the local line; the same
    // Date value is used for both outputs.
    printer.accept(formatMessage(currentDate, prefix, entity, msg));
    if (broadcast) {
      // The trim turns "INFO " into "INFO", so event consumers get level names without padding.
      doSendEvent(currentDate, prefix.trim(), entity, msg);
    }
  }

  private String formatMessage(Date currentDate, String prefix, String entity, String msg) {
    StringBuilder result = new StringBuilder();
    // The result looks like "[<date>] [INFO ] [a/b/C] [entity] msg", and the entity bracket is
    // left out when entity is null.
    result.append("[").append(dateFormat.format(currentDate)).append("]");
    result.append(" [").append(prefix).append("]");
    result.append(" [").append(component).append("] ");
    if (entity != null) {
      result.append("[").append(entity).append("] ");
    }
    result.append(msg);
    return result.toString();
  }

  private void doSendEvent(Date currentDate, String prefix, String entity, String msg) {
    try {
      sendEvent(currentDate, prefix, entity, msg);
    } catch (Exception e) {
      // Broadcasting is turned off before the exception is reported, so a broken event channel
      // fails once instead of on every later message.
      setBroadcast(false);
      Trace.logException(this, e, true);
    }
  }

  /**
   * Overridable hook; by default it passes the source identity, component and message to the
   * LogEventSender singleton.
   */
  protected void sendEvent(Date timestamp, String level, String entity, String msg) throws Exception {
    LogEventSender.getInstance().sendEvent(sourceType, sourceName, timestamp, level, component, entity, msg);
  }
}
