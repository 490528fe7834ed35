/*
 * Static helpers that render facet maps and aspect lists as SQL literal text, check which column
 * types aspects and facts accept, and hold two independent per-thread update-statement flags.
 */
package com.alvitra.ds.types;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.lib.DataspaceDateTime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FacetsUtils {

  /**
   * Returns a SQL String representation of the java.util.Map
   */
  public static String facetsToString(Map facets) {
    // A null map renders as "{}".
    if(facets == null){
      facets = new HashMap();
    }

    // Each entry becomes key: value, joined by "," without spaces, in the map's iteration order; a
    // null value is concatenated as the text null.
    return "{" +
        facets.entrySet().stream()
            .map(e -> NameManager.quoteNameIfNeeded(String.valueOf(((Map.Entry) e).getKey())) + ": " + facetsValueToString(((Map.Entry) e).getValue()))
            .collect(Collectors.joining(",")) +
        "}";

  }

  public static String aspectsToString(List aspects) {
    return "[" +
        aspects.stream()
            .map(e -> facetsValueToString(e))
            .collect(Collectors.joining(",")) +
        "]";
  }


  /**
   * Strings and timestamps come back in single quotes, other non-null values via toString, and
   * null as null.
   */
  public static String facetsValueToString(Object value) {
    if(value instanceof String) {
      return "'" + value + "'";
    }
    else if(value instanceof TimestampData) {
      return "'" + DataspaceDateTime.getSqlTimestampString( ((TimestampData) value).getMilliseconds(), 0) + "'";
    }
    else if(value instanceof TimeData) {
      return "'" + DataspaceDateTime.getSqlTimeString( ((TimestampData) value).getMilliseconds(), 0) + "'";
    }
    else if(value != null) {
      return value.toString();
    }
    else return null;
  }

  /**
   * Only the listed type codes pass; any other type throws a DataspaceException naming the type.
   */
  public static void validateAspectFactType(Type columnType) {
    switch(columnType.typeCode) {
      case -6:
      case -5:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 12:
      case 16:
      case 25:
      case 91:
      case 92:
      case 93:
      case 1112:
      case 1117:
        break;
      default:
        throw new DataspaceException("Type '" + columnType.getNameString() + "' is not supported by Aspects/Facts. Only primitive types are supported.");
    }
  }

  // Per-thread flags marking that execution is currently inside an update statement.
  private static ThreadLocal<Boolean> isUpdateStatementLevel1 = new ThreadLocal<>();
  /**
   * Each flag is separate per thread; setting one does not affect the other.
   */
  private static ThreadLocal<Boolean> isUpdateStatementLevel2 = new ThreadLocal<>();

  /**
   * Clearing removes the thread's entry instead of storing false, so no value stays bound to a
   * pooled thread.
   */
  public static void setUpdateStatementLevel1(boolean isUpdateStatement) {
    if(isUpdateStatement) {
      isUpdateStatementLevel1.set(isUpdateStatement);
    }
    else {
      isUpdateStatementLevel1.remove();
    }

  }

  /**
   * A missing entry reads as false.
   */
  public static boolean isUpdateStatementLevel1() {
    Boolean isInUpdate = isUpdateStatementLevel1.get();
    return isInUpdate != null && isInUpdate;
  }

  public static void setUpdateStatementLevel2(boolean isUpdateStatement) {
    if(isUpdateStatement) {
      isUpdateStatementLevel2.set(isUpdateStatement);
    }
    else {
      isUpdateStatementLevel2.remove();
    }
  }

  public static boolean isUpdateStatementLevel2() {
    Boolean isInUpdate = isUpdateStatementLevel2.get();
    return isInUpdate != null && isInUpdate;
  }

}
