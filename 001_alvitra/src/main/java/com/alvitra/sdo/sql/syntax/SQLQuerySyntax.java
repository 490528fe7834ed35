package com.alvitra.sdo.sql.syntax;

/**
 * Hands out one shared DefaultSQLQuerySyntax, created on the first getSyntax call; the class
 * cannot be instantiated.
 */
public final class SQLQuerySyntax {
  private static ISQLQuerySyntax instance = null;

  /**
   *
   * @return SQL query syntax
   */
  public static ISQLQuerySyntax getSyntax() {
    if (instance == null) {
      instance = new DefaultSQLQuerySyntax();
    }
    return instance;
  }

  private SQLQuerySyntax() {
  }
}
