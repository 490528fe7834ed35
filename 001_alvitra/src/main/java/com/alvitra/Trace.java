package com.alvitra;

import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.trace.AbstractTrace;
import com.alvitra.sef.trace.TraceConfigurationException;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

public class Trace extends AbstractTrace
{
	public enum Level
	{
		ERROR,
		INFO,
		DEBUG;
		
		/**
		 * Levels are ordered ERROR < INFO < DEBUG, so DEBUG.insideOf(INFO) is false and
		 * ERROR.insideOf(DEBUG) is true; a null level is never inside.
		 */
		public boolean insideOf(Level level)
		{
			return (level != null) && (level.ordinal() >= ordinal());
		}
		
		@Override
		public String toString()
		{
			// Lower-case names are what fromString accepts back after upper-casing.
			return name().toLowerCase();
		}
		
		public static Level fromString(String level) throws TraceConfigurationException
		{
			try {
				// Case and surrounding blanks are ignored, so " Info " parses as INFO; null or an
				// unknown name becomes a TraceConfigurationException.
				return Level.valueOf(level.trim().toUpperCase());
			} catch (Exception exception) {
				throw new TraceConfigurationException("invalid trace level '" + level + "'.");
			}
		}
	};
	
	/**
	 * All static methods delegate to the impl instance inherited from AbstractTrace.
	 */
	public static void enable(String classname, Level level)
	{
		impl.enable(classname, level);
	}

	public static void disable(String classname)
	{
		impl.disable(classname);
	}

	public static boolean isEnabled(String classname)
	{
		return impl.isEnabled(classname);
	}
	
	public static Level getLevel(String classname)
	{
		return impl.getLevel(classname);
	}

	/**
	 * @return whether trace through the specified level is enabled or not.
	 */
	public static boolean isEnabled(Class cls, Level level)
	{
		// A null cls throws a NullPointerException here.
		return isEnabled(cls.getName(), level);
	}
	public static boolean isEnabled(String classname, Level level)
	{
		return impl.isEnabled(classname, level);
	}

	public static boolean isErrorEnabled(Class cls)
	{
		return isErrorEnabled(cls.getName());
	}
	public static boolean isErrorEnabled(String classname)
	{
		return isEnabled(classname, Level.ERROR);
	}

	public static boolean isInfoEnabled(Class cls)
	{
		return isInfoEnabled(cls.getName());
	}
	public static boolean isInfoEnabled(String classname)
	{
		return isEnabled(classname, Level.INFO);
	}

	public static boolean isDebugEnabled(Class cls)
	{
		return isDebugEnabled(cls.getName());
	}
	public static boolean isDebugEnabled(String classname)
	{
		return isEnabled(classname, Level.DEBUG);
	}
	
	/**
	 * Attach a logger.
	 */
	public static void setLogger(String classname, Logger logger)
	{
		impl.setLogger(classname, logger);
	}
	
	/**
	 * Attached logger.
	 * @return logger or null.
	 */
	public static Logger getLogger(String classname)
	{
		return impl.getLogger(classname);
	}
	
	/**
	 * Enable/disable the broadcast of messages to subscribed clients.
	 */
	public static void setBroadcast(String classname, boolean enabled)
	{
		impl.setBroadcast(classname, enabled);
	}
	
	/**
	 * @return whether messages should be broadcasted to subscribed clients or not.
	 */
	public static boolean isBroadcastEnabled(String classname)
	{
		return impl.isBroadcastEnabled(classname);
	}
		
	public static String getDateFormat()
	{
		return impl.getDateFormat();
	}
	
	public static void setDateFormat(String format)
	{
		impl.setDateFormat(format);
	}
	
	public static TimeZone getTimeZone()
	{
		return impl.getTimeZone();
	}
	
	public static void setTimeZone(TimeZone zone)
	{
		impl.setTimeZone(zone);
	}
	
	/**
	 * @return a list of class names or null;
	 */
	public static List<String> getClasses()
	{
		return impl.getClasses();
	}

	/**
	 * @return a resultset.
	 */
	public static RowSet getConfiguration()
	{
		return impl.getConfiguration();
	}

	/**
	 * Set the configuration filename.
	 */
	public static void setConfigurationFile(String filename)
	{
		impl.setConfigurationFile(filename);
	}
	
	/**
	 * @return the configuration file.
	 */
	public static File getConfigurationFile()
	{
		return impl.getConfigurationFile();
	}
	
	/**
	 * Log error message.
	 * @return true if message was logged.
	 */
	public static boolean logError(Object source, String message)
	{
		return impl.logError(source, message);
	}
	public static boolean logError(Object source, String format, Object... args)
	{
		return impl.logError(source, format, args);
	}

	/**
	 * Log info message.
	 * @return true if message was logged.
	 */
	public static boolean logInfo(Object source, String message)
	{
		return impl.logInfo(source, message);
	}
	public static boolean logInfo(Object source, String format, Object... args)
	{
		return impl.logInfo(source, format, args);
	}
	
	/**
	 * Log debug message.
	 * @return true if message was logged.
	 */
	public static boolean logDebug(Object source, String message)
	{
		return impl.logDebug(source, message);
	}
	public static boolean logDebug(Object source, String format, Object... args)
	{
		return impl.logDebug(source, format, args);
	}
	
	/**
	 * Log exception plus stacktrace on demand.
	 * 
	 * @param source
	 * @param exception
	 * @param printStackTrace
	 */
	public static boolean logException(Object source, Throwable exception, boolean printStackTrace)
	{
		return impl.logException(source, exception, printStackTrace);
	}
	
	/**
	 * Log message for the specified level.
	 * @return true if message was logged.
	 */
	public static boolean log(Object source, Level level, String format, Object... args)
	{
		// Dispatches to the formatted variants; a null level throws a NullPointerException from
		// the switch.
		switch (level) {
		case ERROR:
			return logError(source, format, args);
		case INFO:
			return logInfo(source, format, args);
		case DEBUG:
			return logDebug(source, format, args);
		}
		// Reached only if Level gains a constant this switch does not handle.
		return false;
	}
	
	/**
	 * Static facade only; no instances.
	 */
	private Trace()
	{
		// prevents instantiation.
	}
}
