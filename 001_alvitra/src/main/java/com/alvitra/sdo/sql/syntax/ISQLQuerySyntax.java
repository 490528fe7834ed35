package com.alvitra.sdo.sql.syntax;

import com.alvitra.sdo.excp.SQLQueryParseException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQuery;
import com.alvitra.sdo.sql.enums.SQLQueryParameterMode;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.util.List;

/**
 * A pluggable SQL template syntax. Implementations parse templates into SQLQuery objects and
 * generate parameter text that their own parse accepts.
 */
public interface ISQLQuerySyntax {
  /**
   * The name given to a stored procedure's return code parameter.
   */
  String RETURN_CODE_WORD = "ReturnCode";

  /**
   * Compared against the upper-cased word before "=" in a parameter.
   */
  String DEFAULT_WORD = "DEFAULT";

  /**
   * Accepts a SQLQuery or a String. sqlBricks may be null.
   */
  SQLQuery parse(List<Object> sqlBricks, Object inObject) throws SQLQueryParseException, SQLQueryValidationException;

  /**
   * Generate parameter string.
   *
   * @param name parameter name.
   * @param type parameter type.
   * @param typeName parameter mapping type
   * @param defaultValue parameter default value.
   * @param mode parameter mode
   *
   * @return parameter string.
   */
  public String generateParameter(String name, SQLTypeToken type, String typeName, String defaultValue, SQLQueryParameterMode mode);

}
