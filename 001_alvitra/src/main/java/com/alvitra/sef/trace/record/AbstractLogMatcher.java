package com.alvitra.sef.trace.record;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Turns a stream of text blocks into records: a line that matches the record regexp starts a new
 * record, and lines that don't are appended to the open one. A record is only emitted once the
 * next record starts or the stream ends with a null block. Holds state between calls, so one
 * instance serves one stream.
 */
public abstract class AbstractLogMatcher<T> implements LogMatcher<T> {
    private final LogRecordMatcher logRecordMatcher;
    private boolean firstTime = true;
    private String lastDelimiter = "";
    private LogLinePair lastLogLinePair;
    private StringBuilder lineBuilder = new StringBuilder();
    private long lineBuilderOffset = -1;
    private boolean seenCR = false; // set after '\r' so that a directly following '\n' does not end another line

    public AbstractLogMatcher(LogRecordMatcher logRecordMatcher) {
        this.logRecordMatcher = logRecordMatcher;
    }

    @Override
    public List<T> match(String block) {
        return match(block, new ArrayList<>());
    }

    public List<T> match(String block, long offset) {
        return match(block, offset, new ArrayList<>());
    }

    @Override
    public List<T> match(String block, List<T> result) {
        return match(block, 0, result);
    }

    /**
     * Offsets are only taken from a block when no partial line is pending, so a line split across
     * blocks keeps the offset of its first block.
     */
    public List<T> match(String block, long offset, List<T> result) {
        // a null block marks the end of the data
        if (block == null) {
            if (lineBuilder.length() > 0) {
                // we might have an incomplete line laying around
                splitInternal("\n", result); // last delimiter
            }
            // we might have the last line laying around
            if (lastLogLinePair != null) {
                // The open record is cleared in finally so that a failing doCreateLogRecord cannot
                // emit it a second time on another null block.
                try {
                    result.add(doCreateLogRecord(logRecordMatcher, lastLogLinePair));
                } finally {
                    lastLogLinePair = null;
                }
            }
        } else {
            // no partial line pending, so the block offset starts the next line
            if (lineBuilderOffset == -1 || lineBuilder.length() == 0) {
                this.lineBuilderOffset = offset;
            }

            splitInternal(block, result);
        }
        return result;
    }

    /** Called to split incoming data into lines.
     * Each time a "\r" or a "\n" is caught, the characters collected since the line start get submitted to processLineBuilder. */
    private List<T> splitInternal(String block, List<T> traces) {
        // Each "\r", "\n" or "\r\n" ends exactly one line; the '\n' of a "\r\n" pair only upgrades
        // the pending delimiter. This also works when the pair is split across two blocks, because
        // seenCR survives between calls.
        for (int i = 0; i < block.length(); i++) {
            char c = block.charAt(i);
            switch (c) {
                case '\r':
                    seenCR = true;
                    T completedTraceLF = processLineBuilder("\r");
                    if (completedTraceLF != null) {
                        traces.add(completedTraceLF);
                    }
                    break;
                case '\n':
                    if (seenCR) {
                        seenCR = false; // after \r
                        lastDelimiter = "\r\n";
                        break;
                    }
                    // just \n
                    T completedTrace = processLineBuilder("\n");
                    if (completedTrace != null) {
                        traces.add(completedTrace);
                    }
                    break;
                default:
                    seenCR = false;
                    lineBuilder.append(c);
            }
        }
        return traces;
    }

    /**
     * Returns the record that the new line completes, or null. The first line always opens a
     * record, even if it doesn't match, so leading text is never lost; such a record carries a
     * null matcher.
     */
    private T processLineBuilder(String delimiter) {
        // try to match the collected line as the start of a log record
        LogLinePair logLinePair;
        LogLinePair completedLogLinePair = null;
        logLinePair = parseLogLine(lineBuilder, lineBuilderOffset);
        // if no match, some partial line has been piled up - like stacktrace
        if (logLinePair == null) {
            if (!firstTime) {
                // not a new log
                if (lastLogLinePair != null) {
                    // The delimiter is the one that ended the previous line, so the joined text
                    // keeps its original line breaks, e.g. "\r\n" stays "\r\n".
                    lastLogLinePair.logLineBuilder.append(lastDelimiter).append(lineBuilder); // there might be no \n at the end of last line
                    this.lineBuilderOffset += lastDelimiter.length() + lineBuilder.length();
                }
            } else {
                // could not parse first log record
                logLinePair = new LogLinePair(null, lineBuilder, lineBuilderOffset);
            }
        }
        if (logLinePair != null) {
            // Advances past the previous delimiter plus this line, e.g. a 20-character line after
            // "\n" moves the offset by 21.
            this.lineBuilderOffset += lastDelimiter.length() + lineBuilder.length();
            if (lastLogLinePair != null) {
                completedLogLinePair = lastLogLinePair;
            }
            lastLogLinePair = logLinePair;
        }
        // A new builder is needed because the old one may now be owned by a LogLinePair.
        lineBuilder = new StringBuilder();
        firstTime = false;
        lastDelimiter = delimiter;
        if (completedLogLinePair != null) {
            return doCreateLogRecord(logRecordMatcher, completedLogLinePair);
        }
        return null;
    }

    private LogLinePair parseLogLine(StringBuilder logLineBuilder, long offset) {
        Matcher matcher = logRecordMatcher.matches(logLineBuilder);
        if(matcher.matches()) {
            return new LogLinePair(matcher, logLineBuilder, offset);
        }
        return null;
    }

    /**
     * Creates a log record from a completed log line.
     * @param logRecordMatcher the matcher used to read the record fragments.
     * @param logLinePair the completed log line with its matcher and offset.
     * @return the resulting log record.
     */
    protected abstract T doCreateLogRecord(LogRecordMatcher logRecordMatcher, LogLinePair logLinePair);

    /**
     * A record's text, the matcher of its first line (null if it never matched), and its stream
     * offset.
     */
    static class LogLinePair {
        Matcher matcher;
        StringBuilder logLineBuilder;
        long offset;

        public LogLinePair(Matcher matcher, StringBuilder logLineBuilder, long offset) {
            this.matcher = matcher;
            this.logLineBuilder = logLineBuilder;
            this.offset = offset;
        }
    }
}
