/*
 * Parses a file-action script such as "SEND AND MOVE 'in.txt' TO '/out/'" with one
 * case-insensitive regular expression and builds the matching FileActionStrategy. chooseStrategy
 * reads the send flag, the action keyword, the optional quoted source path, the AS/TO filler and
 * the quoted destination. It rejects copy, rename and move scripts that have no destination. Every
 * strategy it creates gets the same transaction-log directory. validateSyntax checks scripts
 * against the same pattern, and the private constructor keeps the class from being instantiated.
 */
package com.alvitra.sef.evtrigger.file;

import com.alvitra.Trace;
import com.alvitra.sef.InvalidEventTriggerSyntaxException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class implements a factory responsible for creating file action triggers based on specified
 * action type.
 */
public final class FileActionStrategyFactory {
  private FileActionStrategyFactory() {

  }

  /**
   * Pattern for detection of validity of action script syntax. Matcher.group(1) contains string
   * 'SEND' if the compound action should be contain sending of destination file. Matcher group(2)
   * contains compound action keyword. Matcher.group(3) contains sub action (one of
   * RENAME/COPY/MOVE/DELETE). Matcher.group(4) contains source file. Matcher.group(6) contains
   * filler ('TO' or 'AS'). Matcher.group(7) contains destination file, if applicable.
   */
  static final Pattern ACTION_PATTERN = Pattern.compile("(?i)^\\s*(SEND)?\\s*(AND)?"
      + "\\s*(RENAME|COPY|DELETE|MOVE)\\s*(?:'([^\\']+){1}')?" + "\\s*(FILE)?\\s*(?:(AS|TO)\\s+'([^\\']+){1}')?\\s*");

  /**
   * Creates FileActionStrategy according to script.
   */
  public static FileActionStrategy chooseStrategy(String script) throws InvalidEventTriggerSyntaxException {
    Trace.logDebug(FileActionStrategyFactory.class, "Choosing FileAction Strategy for: " + script);

    // Read on every call, so a change to the system property affects the next strategy built;
    // without the property the relative directory ".txlog" is used.
    String tempDir = System.getProperty("EVFSDaemon.txlog.dir", ".txlog");

    Matcher matcher = ACTION_PATTERN.matcher(script);

    // find() accepts a match anywhere in the script, so leading or trailing text is ignored here;
    // validateSyntax below is stricter because it uses matches().
    if (matcher.find()) {

      boolean sendFileContent = matcher.group(1) != null; // Contains 'SEND' keyword
      boolean compountAction = matcher.group(2) != null; // Contains 'AND' keyword
      String type = matcher.group(3); // contains RENAME / COPY / DELETE / MOVE keyword

      if (compountAction && type == null) {
        throw new InvalidEventTriggerSyntaxException("Invalid event trigger syntax. Second action is not specified.");
      }

      // SEND is only accepted together with AND. For example, "SEND COPY 'a' TO 'b'" captures COPY
      // without AND and is rejected.
      if (sendFileContent && !compountAction) {
        if (type != null) {
          throw new InvalidEventTriggerSyntaxException("Invalid event trigger syntax '" + script
              + "' specified.");
        }
        type = "SEND";
      }

      String sourceFile = matcher.group(4);
      String asOrTo = matcher.group(6);
      String destDir = matcher.group(7);

      FileActionStrategy trigger;
      // The pattern matches keywords case-insensitively, so upper-casing turns "copy" into the
      // enum constant COPY before valueOf.
      FileActionStrategy.FileActionStrategyType fileActionStrategyType = FileActionStrategy.FileActionStrategyType.valueOf(type.toUpperCase());

      switch (fileActionStrategyType) {

        // Reached only for enum constants that have no case below.
        default:
          throw new InvalidEventTriggerSyntaxException("Unknown file trigger type");

        case COPY: {
          checkDestDir(destDir, fileActionStrategyType);
          // For "COPY 'a.txt' AS '/out/b.txt'", asOrTo is "AS" and destination evaluation is
          // turned on; with "TO" it stays off.
          trigger = new CopyFileActionStrategy(destDir, tempDir, sendFileContent);
          ((CopyFileActionStrategy) trigger).setEvalDestinationPath("AS".equalsIgnoreCase(asOrTo));
          Trace.logDebug(FileActionStrategyFactory.class, "CopyFileActionStrategy is chosen");
          break;
        }
        case RENAME: {
          checkDestDir(destDir, fileActionStrategyType);
          trigger = new RenameFileActionStrategy(destDir, tempDir, sendFileContent);
          Trace.logDebug(FileActionStrategyFactory.class, "RenameFileActionStrategy is chosen");
          break;
        }
        case MOVE: {
          checkDestDir(destDir, fileActionStrategyType);
          trigger = new MoveFileActionStrategy(destDir, tempDir, sendFileContent);
          Trace.logDebug(FileActionStrategyFactory.class, "MoveFileActionStrategy is chosen");
          break;
        }
        // DELETE needs no destination, so any captured destination is ignored.
        case DELETE: {
          trigger = new DeleteFileActionStrategy(tempDir, sendFileContent);
          Trace.logDebug(FileActionStrategyFactory.class, "DeleteFileActionStrategy is chosen");
          break;
        }
        case SEND: {
          trigger = new SendFileActionStrategy(tempDir);
          Trace.logDebug(FileActionStrategyFactory.class, "SendFileActionStrategy is chosen");
          break;
        }
      }
      // Without a quoted source path the strategy keeps its default source; the path is applied
      // only when the script names one.
      if (sourceFile != null) {
        trigger.setSourceFilePath(sourceFile);
      }
      return trigger;

    } else {
      throw new InvalidEventTriggerSyntaxException("Wrong action script for FileAction");
    }
  }

  public static void validateSyntax(String syntax) throws InvalidEventTriggerSyntaxException {
    // The whole string must fit the pattern; for example, "COPY 'a' TO 'b' now" is rejected here
    // but accepted by chooseStrategy.
    if (!ACTION_PATTERN.matcher(syntax).matches()) {
      throw new InvalidEventTriggerSyntaxException("Invalid syntax at '" + syntax + "'");
    }
  }

  /**
   * Throws for copy, rename and move scripts when the pattern captured no destination after AS or
   * TO.
   */
  private static void checkDestDir(String destDir, FileActionStrategy.FileActionStrategyType fileActionStrategyType) throws InvalidEventTriggerSyntaxException {
    if (destDir == null) {
      throw new InvalidEventTriggerSyntaxException("Destination path for " + fileActionStrategyType + " trigger is undefined");
    }
  }
}
