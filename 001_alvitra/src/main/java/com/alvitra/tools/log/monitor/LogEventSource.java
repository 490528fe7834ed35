package com.alvitra.tools.log.monitor;

import com.alvitra.sdo.CloneableDataObject;

import java.util.Objects;

/**
 * A monitored log: its source type (such as a node role or an external type) and name, the log
 * file and the number of lines to go back when tailing starts. Two sources are equal when type and
 * name are equal. A source is valid while it has no error.
 */
public class LogEventSource extends CloneableDataObject {

    private String sourceType;
    private String sourceName;
    private String logFilename;
    private int linesOffset = 0;
    private String error;
    private boolean logFileFound = false;

    public LogEventSource(String sourceType, String sourceName) {
        this.sourceType = sourceType;
        this.sourceName = sourceName;
    }

    public LogEventSource(String sourceType, String sourceName, int linesOffset) {
        this(sourceType, sourceName);
        this.linesOffset = linesOffset;
    }

    /**
     * Returns the key of a source, for example "TASK_NODE:Node1".
     */
    public static String getFullName(String sourceType, String sourceName) {
        return sourceType + ":" + sourceName;
    }

    public String getFullName() {
        return getFullName(sourceType, sourceName);
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getLogFilename() {
        return logFilename;
    }

    public void setLogFilename(String logFilename) {
        this.logFilename = logFilename;
    }

    public int getLinesOffset() {
        return linesOffset;
    }

    public void setLinesOffset(int linesOffset) {
        this.linesOffset = linesOffset;
    }

    public String getError() {
        return error;
    }

    /**
     * A null error makes the source valid again.
     */
    public void setError(String error) {
        this.error = error;
    }

    public boolean isValid() {
        return error == null;
    }

    public boolean isLogFileFound() {
        return logFileFound;
    }

    public void setLogFileFound(boolean logFileFound) {
        this.logFileFound = logFileFound;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof LogEventSource)) {
            return false;
        }
        LogEventSource source = (LogEventSource) object;
        return Objects.equals(sourceType, source.sourceType) && Objects.equals(sourceName, source.sourceName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceType, sourceName);
    }

    @Override
    public LogEventSource clone() {
        return (LogEventSource) super.clone();
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
