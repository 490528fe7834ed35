/*
 * Describes per-component logging on top of Logger. It adds a date pattern, a switch for
 * broadcasting events, a level that can be changed and queried, and debug, info and error calls
 * tagged with an entity.
 */
package com.alvitra.sef.trace;

import com.alvitra.Logger;
import com.alvitra.Trace;

public interface ComponentLogger extends Logger {
  void setDateFormat(String format);

  void setBroadcast(boolean b);

  void setLogLevel(Trace.Level level);

  Trace.Level getLogLevel();

  boolean isLogEnabled(Trace.Level level);

  void logDebug(String entity, String msg);

  void logInfo(String entity, String msg);

  void logError(String entity, String msg);
}
