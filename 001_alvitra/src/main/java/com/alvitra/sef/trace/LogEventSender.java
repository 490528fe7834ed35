/*
 * Process-wide sender of log events, built on AbstractLogEventSender. It provides a lazily created
 * singleton and keeps the event id and the property names as constants. Its overrides only
 * delegate to the superclass, but because they are redeclared here they can be called from other
 * classes in this package.
 */
package com.alvitra.sef.trace;

import com.alvitra.sef.dispatcher.AbstractLogEventSender;

import java.util.Date;

public class LogEventSender extends AbstractLogEventSender {
  /**
   * Event id and property keys describing a log event; the sending itself is done by the
   * superclass.
   */
  public static final String EVENT_ID = "event.log.Trace";

  public static final String SOURCE_TYPE_PROPERTY = "sourceType";
  public static final String SOURCE_NAME_PROPERTY = "sourceName";

  public static final String TIMESTAMP_PROPERTY = "logTimestamp";
  public static final String LEVEL_PROPERTY = "level";
  public static final String NODE_PROPERTY = "node";

  public static final String COMPONENT_PROPERTY = "component";
  public static final String ENTITY_PROPERTY = "entity";
  public static final String MESSAGE_PROPERTY = "message";

  private LogEventSender() {
  }

  /**
   * Lazy singleton using double-checked locking on the class; the instance field is inherited, and
   * the first caller also runs doInit while holding the lock.
   */
  public static LogEventSender getInstance() {
    if (instance == null) {
      synchronized (LogEventSender.class) {
        if (instance == null) {
          instance = new LogEventSender();
          ((LogEventSender) instance).doInit();
        }
      }
    }
    return (LogEventSender) instance;
  }

  @Override
  protected void doInit() {
    super.doInit();
  }

  @Override
  protected void sendEvent(Date timestamp, String level, String clazz, String msg) throws Exception {
    super.sendEvent(timestamp, level, clazz, msg);
  }

  /**
   * Redeclaring this protected method in this package lets AbstractComponentLogger, which is in
   * the same package, call it through getInstance().
   */
  @Override
  protected void sendEvent(
          String sourceType,
          String sourceName,
          Date timestamp,
          String level,
          String component,
          String entity,
          String msg
  ) throws Exception {
    super.sendEvent(sourceType, sourceName, timestamp, level, component, entity, msg);
  }
}
