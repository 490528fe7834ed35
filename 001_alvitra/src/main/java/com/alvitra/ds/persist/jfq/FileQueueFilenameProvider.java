/*
 * Supplies queue file names and the pattern to match them. escapeFilename strips whitespace and
 * turns the platform path separator into "_", so with "/" the name "my dir/q" becomes "mydir_q".
 */
package com.alvitra.ds.persist.jfq;

import java.nio.file.FileSystems;
import java.util.regex.Pattern;

public interface FileQueueFilenameProvider
{

  Pattern WHITE_SPACE_PATTERN = Pattern.compile("\\s+");
  Pattern SEPARATOR_PATTERN = Pattern.compile(Pattern.quote(FileSystems.getDefault().getSeparator()));

  String buildBaseFilename();

  String getFilenamePattern();

  String getNextFilename();

  static String escapeFilename(String name)
  {
    // Remove white-spaces.
    name = WHITE_SPACE_PATTERN.matcher(name).replaceAll("");

    // Separator sign.
    name = SEPARATOR_PATTERN.matcher(name).replaceAll("_");

    return name;
  }

} // FileQueueFilenameProvider
