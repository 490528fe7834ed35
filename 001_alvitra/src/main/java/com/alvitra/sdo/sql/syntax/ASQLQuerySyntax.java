/*
 * Turns a query template, given either as text or as an existing SQLQuery, into a query type and a
 * parameter list. parse strips leading block comments and classifies the statement. A statement
 * that is not SELECT, INSERT, UPDATE or DELETE is checked against the call patterns: a match
 * becomes CALL or CALL_WITH_RETURN, and anything else becomes DYNAMIC. The template then goes to
 * the subclass's parseImpl. A new SQLQuery is built only for string input; SQLQuery input is
 * returned as the same object.
 */
package com.alvitra.sdo.sql.syntax;

import com.alvitra.sdo.excp.SQLQueryParseException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQuery;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLQueryParameterMode;
import com.alvitra.sdo.sql.enums.SQLQueryType;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class ASQLQuerySyntax implements ISQLQuerySyntax {
  private static final Pattern STORED_PROCEDURE_PATTERN_WITH_BRACKETS = Pattern
      .compile("\\s*\\{(@" + RETURN_CODE_WORD + "\\s*=)?(\\s*[cC][aA][lL]{2}){1}\\s+(.+){1}\\}\\s*");
  private static final Pattern STORED_PROCEDURE_PATTERN_WITHOUT_BRACKETS = Pattern
      .compile("\\s*(@" + RETURN_CODE_WORD + "\\s*=)?(\\s*[cC][aA][lL]{2}){1}\\s+(.+){1}\\s*");

  public static final String COMMENT_BEGIN = "/*";
  public static final String COMMENT_END = "*/";

  @Override
  public SQLQuery parse(List<Object> sqlBricks, Object inObject) throws SQLQueryParseException, SQLQueryValidationException {
    if (inObject == null) {
      throw new NullPointerException();
    }

    SQLQuery queryObject = null;
    String inTemplate;
    if (inObject instanceof SQLQuery) {
      queryObject = (SQLQuery) inObject;
      inTemplate = queryObject.getSqlScript();
    } else if (inObject instanceof String) {
      inTemplate = (String) inObject;
    } else {
      throw new IllegalArgumentException();
    }

    inTemplate = inTemplate.trim();

    final SqlWithComment tempSql = readComment(inTemplate);
    inTemplate = tempSql.sql;
    String comment = tempSql.comment;

    String template = inTemplate;

    // Determine type of the query
    SQLQueryType type = SQLQueryType.determineType(template);
    if ((type != SQLQueryType.SELECT) && (type != SQLQueryType.INSERT) && (type != SQLQueryType.UPDATE) && (type != SQLQueryType.DELETE)) {
      // Stored procedure or dynamic SQL?
      boolean brackets = true;
      // The braced form is tried first. reset is needed because a successful find on the braced
      // matcher would otherwise make the next find search past the first match.
      Matcher matcher = STORED_PROCEDURE_PATTERN_WITH_BRACKETS.matcher(template);
      if (!matcher.find()) {
        brackets = false;
        matcher = STORED_PROCEDURE_PATTERN_WITHOUT_BRACKETS.matcher(template);
      }
      matcher.reset();

      // The text counts as a call only if the match covers the whole template; a partial match
      // falls through to DYNAMIC.
      if (matcher.find() && matcher.group().equals(template)) {
        String returnCode = matcher.group(1);
        type = SQLQueryType.CALL;
        // Return code is treated as OUT INTEGER parameter
        if (returnCode != null) {
          // Replaces '@ReturnCode =' with the token from generateParameter (an OUT INTEGER
          // parameter named ReturnCode) followed by '=', so parseImpl sees the return code as an
          // ordinary parameter.
          template = template.substring(0, matcher.start(1)) +
              generateParameter(ISQLQuerySyntax.RETURN_CODE_WORD, SQLTypeToken.INTEGER, null, null, SQLQueryParameterMode.OUT) +
              "=" +
              template.substring(matcher.end(1));
          type = SQLQueryType.CALL_WITH_RETURN;
        }

        if (brackets) {
          // Drops the first and last character, which the braced pattern expects to be the braces.
          template = template.substring(1, template.length() - 1);
        }
      } else {
        type = SQLQueryType.DYNAMIC;
      }
    }

    // Parse query template
    List<SQLQueryParameter> params = parseImpl(template, sqlBricks, type, queryObject);

    // For string input the stored script is the stripped comment text followed by the comment-free
    // SQL, not the rewritten call template.
    if (queryObject == null) {
      if (comment != null) {
        inTemplate = comment + inTemplate;
      }
      SQLQuery object = new SQLQuery(inTemplate, type.getId());
      for (SQLQueryParameter param : params) {
        object.getParameters().add(param);
      }
      return object;
    }

    return queryObject;
  }

  private SqlWithComment readComment(String inString) {
    // отрезаем комментарии целиком (могут быть многострочные, так что проще их вытащить
    // сразу и сохранить - нет гарантии, что они не станут затем токенами)
    final StringBuffer comment = new StringBuffer();
    while (inString.startsWith(COMMENT_BEGIN)) {
      final int pos = inString.indexOf(COMMENT_END);
      if (pos != -1) {
        comment.append(inString.substring(0, pos + COMMENT_END.length())).append("\n");
        inString = inString.substring(pos + COMMENT_END.length());
      } else {
        inString = inString.substring(COMMENT_BEGIN.length());
      }
    }

    return new SqlWithComment(inString, comment.toString());

  }

  /**
   * parse passes the prepared template, the optional brick list, the detected type, and the
   * caller's SQLQuery, or null for string input.
   */
  protected abstract List<SQLQueryParameter> parseImpl(String template, List<Object> sqlBricks, SQLQueryType type, SQLQuery queryObject)
      throws SQLQueryParseException;
}
