/*
 * Turns a stream of log text, delivered in any chunks, into TraceRecord objects. Characters build
 * up in lineBuilder until CR or LF ends a line. A line matching one of the two header patterns
 * starts a new record, and any other line is appended to the open record's message. A record is
 * emitted only when the next header arrives, or when split is called with null to mark the end of
 * input. The instance therefore keeps state between calls and serves one stream.
 */
package com.alvitra.sef.trace;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogSplitter {

  private boolean firstTime = true;
  /**
   * Line break that ended the previous line; it is put back in front of a continuation line when
   * that line is joined to the message.
   */
  private String lastDelimiter = "";

  /**
   * Record still open for continuation lines; it is resolved and emitted only when it is replaced,
   * or at end of input.
   */
  private TraceRecord lastTraceRecord;
  private StringBuilder lineBuilder = new StringBuilder();

  /**
   * Records that the last character was CR, so a following LF is absorbed instead of ending an
   * empty line.
   */
  private boolean seenCR = false;

  private final SimpleDateFormat DATE_FORMAT = AbstractTrace.createDateFormat();

  /**
   * Matches lines with a [TRACE] tag; the groups are timestamp, level, class name and message.
   * "INFO " keeps its padding space here and is trimmed later.
   */
  private static final Pattern TRACE_PATTERN =
          Pattern.compile("^\\[(\\d\\d/\\d\\d/\\d\\d\\s\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d)]\\s\\[TRACE\\]\\s\\[(ERROR|DEBUG|INFO\\s)\\]\\s\\[([^\\]]*)\\]\\s(.*)$");
  /**
   * Matches the format written by AbstractComponentLogger; the groups are timestamp, level,
   * component, an optional possessive [entity] group, and message.
   */
  private static final Pattern COMPONENT_PATTERN =
          Pattern.compile("^\\[(\\d\\d/\\d\\d/\\d\\d\\s\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d)]\\s\\[(ERROR|DEBUG|INFO\\s)\\]\\s\\[([^\\]]*)\\](?:\\s\\[(.*)\\])?+\\s(.*)$");

  public List<TraceRecord> split(String data) {
    List<TraceRecord> result = new ArrayList<>();
    split(data, result);
    return result;
  }

  /**
   * Null means end of input: a partly built line is finished as if LF had arrived, then the open
   * record is emitted. The finally block clears the record even if resolve throws.
   */
  public void split(String data, List<TraceRecord> result) {
    if (data == null) {
      if (lineBuilder.length() > 0) {
        splitInternal("\n", result);
      }
      if (lastTraceRecord != null) {
        try {
          result.add(lastTraceRecord.resolve());
        } finally {
          lastTraceRecord = null;
        }
      }
    } else {
      splitInternal(data, result);
    }
  }

  private List<TraceRecord> splitInternal(String data, List<TraceRecord> result) {
    for (int i = 0; i < data.length(); i++) {
      char ch = data.charAt(i);
      switch (ch) {
        case '\r':
          seenCR = true;
          // CR ends the line at once. For "a\r\nb\n", "a" is processed with delimiter "\r", the LF
          // then changes lastDelimiter to "\r\n", and "b" becomes a line whose continuation text
          // is joined with "\r\n".
          TraceRecord completed = processLineBuilder("\r");
          if (completed != null) {
            result.add(completed.resolve());
          }
          break;

        case '\n':
          if (seenCR) {
            seenCR = false;
            lastDelimiter = "\r\n";
          } else {
            completed = processLineBuilder("\n");
            if (completed != null) {
              result.add(completed.resolve());
            }
          }
          break;

        default:
          seenCR = false;
          lineBuilder.append(ch);
      }
    }
    return result;
  }

  /**
   * A line that is not a header is added to the open record. Text before the first header has no
   * record to join and is dropped. A header line closes the previous record and returns it to the
   * caller.
   */
  private TraceRecord processLineBuilder(String delimiter) {
    TraceRecord completed = null;
    TraceRecord traceRecord = parseTraceLine(lineBuilder);
    if (traceRecord == null) {
      if (!firstTime && lastTraceRecord != null) {
        lastTraceRecord.getMessageBuilder().append(lastDelimiter).append(lineBuilder);
      }
    } else {
      if (lastTraceRecord != null) {
        completed = lastTraceRecord;
      }
      lastTraceRecord = traceRecord;
    }

    // Reset after each line, whether or not it matched, so no characters carry over into the next
    // line.
    lineBuilder = new StringBuilder();
    firstTime = false;
    lastDelimiter = delimiter;
    return completed;
  }

  private TraceRecord parseTraceLine(StringBuilder builder) {
    String ts = null;
    String level = null;
    String clazz = null;
    String component = null;
    String entity = null;
    String message = null;

    // Any line containing "[TRACE]" is tested only against TRACE_PATTERN; if that fails, the
    // component pattern is not tried.
    if (builder.indexOf("[TRACE]") != -1) {
      Matcher matcher = TRACE_PATTERN.matcher(builder);
      if (matcher.matches()) {
        ts = matcher.group(1);
        level = matcher.group(2);
        clazz = matcher.group(3);
        message = matcher.group(4);
      }
    } else {
      Matcher matcher = COMPONENT_PATTERN.matcher(builder);
      if (matcher.matches()) {
        ts = matcher.group(1);
        level = matcher.group(2);
        component = matcher.group(3);
        entity = matcher.group(4);
        message = matcher.group(5);
      }
    }

    // A non-null timestamp means one of the patterns matched. If the timestamp cannot be parsed,
    // the record is still built, only without a timestamp.
    if (ts != null) {
      TraceRecord traceRecord = new TraceRecord();
      try {
        traceRecord.setTimestamp(DATE_FORMAT.parse(trim(ts)).getTime());
      } catch (ParseException e) {
        System.out.println("Parsing timestamp '" + ts + "' failed.");
        e.printStackTrace();
      }
      traceRecord.setLevel(trim(level));
      traceRecord.setClassName(trim(clazz));
      traceRecord.setComponent(trim(component));
      traceRecord.setEntity(trim(entity));
      traceRecord.getMessageBuilder().append(message);
      return traceRecord;
    }
    return null;
  }

  /**
   * Null-preserving trim, because clazz, component and entity are each null depending on which
   * pattern matched.
   */
  private static String trim(String str) {
    return str != null ? str.trim() : str;
  }

  public static SimpleDateFormat createDateFormat() {
    return AbstractTrace.createDateFormat();
  }
}
