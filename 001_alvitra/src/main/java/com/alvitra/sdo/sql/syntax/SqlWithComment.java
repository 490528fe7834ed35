/*
 * Holds the SQL text and its stripped leading comments, as readComment returns them.
 */
package com.alvitra.sdo.sql.syntax;

class SqlWithComment {
  public String sql = null;
  public String comment = null;

  public SqlWithComment(String sql, String comment) {
    this.sql = sql;
    this.comment = comment;
  }
}
