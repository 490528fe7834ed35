/*
 * Character checks: whether str contains any character of characters (false when characters is
 * empty), and whether a non-empty string uses only Java identifier-part characters, so a leading
 * digit passes.
 */
package com.alvitra.sef.utils;

import java.util.stream.IntStream;

public class StringUtils extends com.alvitra.lib.utils.StringUtils {

   public static boolean containsCharacters(String str, String characters) {
      return characters.length() > 0
          && IntStream.range(0, str.length()).anyMatch((i) -> characters.indexOf(str.charAt(i)) >= 0);
   }

   public static boolean hasIdentifierFormat(String str) {
      return str.length() > 0 && IntStream.range(0, str.length()).
          allMatch((i) -> Character.isJavaIdentifierPart(str.charAt(i)));
   }
}
