/*
 * Implements the ${...} parameter syntax. parseImpl first calls extractStrings, which hides quoted
 * literals behind '?' placeholders saved in order and joins each ${...} into one piece using the
 * 'à' delimiter. It then splits on whitespace, copies plain tokens into sqlBricks, and passes each
 * parameter token to fetchParameter. fetchParameter reads the mode, type, size settings, name and
 * DEFAULT value and checks the settings through the validator pool. It then either builds a new
 * SQLQueryParameter or looks one up by name in the given SQLQuery. Parse errors are collected so
 * that every token is visited before one exception is thrown.
 */
package com.alvitra.sdo.sql.syntax;

import com.alvitra.sdo.ErrorMessages;
import com.alvitra.sdo.excp.SQLQueryParseException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQuery;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLQueryParameterMode;
import com.alvitra.sdo.sql.enums.SQLQueryType;
import com.alvitra.sdo.sql.enums.SQLTypeToken;
import com.alvitra.sdo.sql.validation.IParameterValidator;
import com.alvitra.sdo.sql.validation.ParameterValidatorPool;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DefaultSQLQuerySyntax extends ASQLQuerySyntax {
  // 'à'
  private static final char PARAMETER_ESCAPE_DELIMITER = '\u00e0';

  private static final Pattern PARAMETER_TEMPLATE_PATTERN = Pattern.compile("\\$\\{(ARRAY\\s|OTHER\\s)?([\\w\\-\\.]+){1}(\\(\\d+[,\\d]*\\))?(\\s@\\w+){1}(\\s\\w+)?(\\s?={1})?(\\s.+)?\\}");

  @Override
  protected List<SQLQueryParameter> parseImpl(String template, List<Object> sqlBricks, SQLQueryType type, SQLQuery queryObject)
      throws SQLQueryParseException {
    // Literals are removed from the front in text order, both for '?' tokens here and for DEFAULT
    // values in fetchParameter. Because both happen in token order, each placeholder gets its own
    // literal.
    List<String> saveStrings = new ArrayList<String>();
    String sql = extractStrings(template, saveStrings);
    String[] tokenList = sql.split("\\s+");
    List<SQLQueryParameter> params = new ArrayList<SQLQueryParameter>();

    // Becomes true at the first WHERE and stays true, so every later parameter is flagged
    // searchable.
    boolean searchable = false;
    // Only parameters that come before the CALL keyword get the return-code flag, which in
    // practice is the generated ReturnCode token.
    boolean returnCode = type.isCallable();

    // Порядковый номер варьируемого параметра.
    int index = 1;

    // Errors do not stop the loop. Each new error takes the previous one as its cause, unless the
    // new error already has a cause, in which case it replaces the collected one.
    SQLQueryParseException fault = null;
    for (String token : tokenList) {
      // A template whose rewritten form starts with whitespace splits into a leading empty token.
      // For example, '${INTEGER @id}' becomes ' ${INTEGERà@id} ', which gives ['',
      // '${INTEGERà@id}'], and that empty token becomes a space brick.
      if (token.length() == 0) {
        if (sqlBricks != null) {
          sqlBricks.add(" ");
        }
      } else {
        if (token.trim().toUpperCase().equals("WHERE")) {
          searchable = true;
        }
        if (token.trim().toUpperCase().equals("CALL")) {
          returnCode = false;
        }

        if (token.startsWith("${") && token.endsWith("}")) {
          token = token.replace(PARAMETER_ESCAPE_DELIMITER, ' ');
          try {
            SQLQueryParameter param = fetchParameter(token, saveStrings, index, searchable, returnCode, type.isCallable(), queryObject);
            params.add(param);
            if (sqlBricks != null) {
              sqlBricks.add(param);
            }
          } catch (SQLQueryParseException exception) {
            if (fault == null || exception.getCause() != null) {
              fault = exception;
            } else {
              exception.initCause(fault);
              fault = exception;
            }
          }
          // The ordinal advances even when a parameter fails, so ordinals stay tied to position.
          index++;
        } else if (token.endsWith("=")) {
          if (sqlBricks != null) {
            sqlBricks.add(token.substring(0, token.length() - 1));
            sqlBricks.add("=");
          }
        } else if (token.startsWith("?")) {
          String brick;
          if (saveStrings.size() > 0) {
            String savedString = saveStrings.remove(0);
            brick = token.replaceAll("^\\?", savedString);
          } else {
            brick = token;
          }

          if (sqlBricks != null) {
            sqlBricks.add(brick);
          }
        } else if (sqlBricks != null) {
          sqlBricks.add(token);
        }
      }
    }
    if (fault != null) {
      throw fault;
    }
    return params;
  }

  /**
   *
   * Generate parameter string.
   *
   * @param name parameter name
   * @param type parameter type
   * @param typeName parameter mapping type
   * @param defaultValue parameter default value
   * @param mode parameter mode
   * @return parameter string
   */
  @Override
  public String generateParameter(String name, SQLTypeToken type, String typeName, String defaultValue, SQLQueryParameterMode mode) {
    // For example, name ReturnCode, type INTEGER and mode OUT give '${' + INTEGER's name + '
    // @ReturnCode ' + OUT's name + '}'. A default adds ' DEFAULT = value' before the mode.
    StringBuffer str = new StringBuffer();
    str.append("${").append(type.getName());
    if (typeName != null) {
      str.append(" ").append(typeName);
    }
    str.append(" @").append(name);
    if (defaultValue != null) {
      str.append(" ").append(DEFAULT_WORD).append(" = ").append(defaultValue);
    }
    if (mode != null) {
      str.append(" ").append(mode.getName());
    }
    str.append("}");
    return str.toString();
  }

  /**
   *
   * @param template parameter template
   * @param saveStrings strings
   * @param ordinal порядковый номер параметра
   * @param searchable searchable flag
   * @param returnCode return code flag
   * @param callable callable flag
   * @param object SQLQuery object
   *
   * @return SQL parameter
   */
  private SQLQueryParameter fetchParameter(String template, List<String> saveStrings, int ordinal, boolean searchable, boolean returnCode, boolean callable, SQLQuery object)
      throws SQLQueryParseException {

    // Non-callable queries must not end a parameter with IN, OUT or INOUT, and callable ones must.
    // The suffix is read into mode and cut off, so '${INTEGER @id OUT}' becomes '${INTEGER @id}'
    // before matching.
    SQLQueryParameterMode mode = SQLQueryParameterMode.IN;
    if (!callable && (template.endsWith(" IN}") || template.endsWith(" OUT}") || template.endsWith(" INOUT}"))) {
      throw new SQLQueryParseException(5044, ErrorMessages.format("SQL query '%1$s' is invalid.", template));
    } else if (callable && !(template.endsWith(" IN}") || template.endsWith(" OUT}") || template.endsWith(" INOUT}"))) {
      throw new SQLQueryParseException(5044, ErrorMessages.format("SQL query '%1$s' is invalid.", template));
    } else if (callable) {
      int index = template.lastIndexOf(" ");
      mode = SQLQueryParameterMode.getMode(template.substring(index + 1, template.length() - 1));
      template = template.substring(0, index) + "}";
    }

    Matcher matcher = PARAMETER_TEMPLATE_PATTERN.matcher(template);
    if (matcher.find() && matcher.group().equals(template)) {
      String otherMappingType = matcher.group(1);
      String mappingType = matcher.group(2);
      String typeSettings = matcher.group(3);
      // substring(2) drops the leading ' @' captured by group 4.
      String name = matcher.group(4).substring(2);
      String defaultWord = matcher.group(5);
      String group6 = matcher.group(6);
      String defaultValue = matcher.group(7);
      boolean hasDefault = false;
      // Group 5 accepts any word, but only DEFAULT in any letter case is allowed. It then also
      // needs '=' and a non-blank value.
      if ((defaultWord != null)) {
        defaultWord = defaultWord.trim();
        if (!defaultWord.toUpperCase().equals(DEFAULT_WORD)) {
          throw new SQLQueryParseException(5044, ErrorMessages.format("SQL query '%1$s' is invalid.", template));
        } else {
          hasDefault = true;
        }
      }
      if (hasDefault && ((defaultValue == null) || defaultValue.trim().equals(""))) {
        throw new SQLQueryParseException(5044, ErrorMessages.format("SQL query '%1$s' is invalid.", template));
      }
      if (hasDefault && ((group6 == null) || group6.trim().equals(""))) {
        throw new SQLQueryParseException(5044, ErrorMessages.format("SQL query '%1$s' is invalid.", template));
      }
      if (hasDefault) {
        defaultValue = defaultValue.trim();
        // A quoted default appears as '?' because extractStrings saved it. For example, DEFAULT =
        // 'x' is rewritten to 'DEFAULTà=àà?' and ends up as the value 'x' with its quotes.
        if (defaultValue.equals("?")) {
          defaultValue = saveStrings.remove(0);
          defaultValue = defaultValue.trim();
        }
      }
      List<String> settings = null;
      if (typeSettings != null) {
        settings = new ArrayList<String>();

        // Removing parentheses
        typeSettings = typeSettings.substring(1, typeSettings.length() - 1);
        StringTokenizer proc = new StringTokenizer(typeSettings, ",", false);
        while (proc.hasMoreTokens()) {
          String token = proc.nextToken();
          settings.add(token);
        }
      }

      // With an ARRAY or OTHER prefix, the keyword is the SQL type looked up, and the following
      // name is stored as the mapping type. For example, '${ARRAY MyType @p}' looks up ARRAY and
      // keeps MyType.
      if (otherMappingType != null) {
        String tmp = mappingType;
        mappingType = otherMappingType.trim();
        otherMappingType = tmp;
      }

      SQLTypeToken type = SQLTypeToken.getTypeByName(mappingType);
      if (type == null) {
        throw new SQLQueryParseException(5047, "SQL type '" + mappingType + "' is not supported.");
      }

      IParameterValidator validator = ParameterValidatorPool.getInstance().getValidator(type);
      int[] out;
      try {
        out = validator.validateTypeSettings(name, settings);
      } catch (SQLQueryValidationException exception) {
        throw new SQLQueryParseException(5044, ErrorMessages.format("SQL query '%1$s' is invalid.", template), exception);
      }

      // With an existing query, the parameter is only looked up by name. The parsed default,
      // ordinal, mode and flags are not applied, and an unknown name fails with 5046.
      if (object != null) {
        SQLQueryParameter param;
        try {
          //
          // Извлечение параметра по имени
          //
          param = object.getParameters().get(name);
        } catch (SQLQueryValidationException exception) {
          throw new SQLQueryParseException(5044, ErrorMessages.format("SQL query '%1$s' is invalid.", template), exception);
        }
        if (param == null) {
          throw new SQLQueryParseException(5046, "SQL query parameter '" + name + "' does not exist.");
        }
        return param;
      } else {
        try {
          return new SQLQueryParameter(
                  name,  // String name
                  type.getId(),  // int typeId
                  otherMappingType,  // String mappingType
                  hasDefault,  // boolean hasDefault
                  defaultValue,  // String defaultValue
                  null,  // Object value
                  out[0],
                  out[1],
                  out[2],
                  searchable,  // boolean searchable
                  returnCode,  // boolean returnCode
                  ordinal,  // int ordinal
                  mode.getMode()); // int mode
        } catch (SQLQueryValidationException exception) {
          throw new SQLQueryParseException(5044, ErrorMessages.format("SQL query '%1$s' is invalid.", template), exception);
        }
      }
    } else {
      throw new SQLQueryParseException(5044, ErrorMessages.format("SQL query '%1$s' is invalid.", template));
    }
  }

  /**
   *
   * This method extracts all string that are used in SQL query.
   *
   * @return sql with the strings replaced by '?'
   */
  private String extractStrings(String sql, List<String> stringList) throws SQLQueryParseException {
    // A state machine: quoteChar 0 means plain SQL, '{' means inside ${...}, and a quote character
    // means inside a literal. Outside parameters a literal becomes '?', and a bare '?' is rejected
    // so that every '?' in the output is a placeholder. Inside a parameter, whitespace runs
    // collapse to one delimiter, a delimiter follows '=', and a literal becomes the delimiter plus
    // '?'.
    char quoteChar = 0;
    char prevChar = 0;
    StringBuffer sb = new StringBuffer();
    StringBuffer sbString = null;
    StringBuffer sbStringIn = null;
    int i = 0;
    boolean inString = false;
    while (i < sql.length()) {
      char c = sql.charAt(i++);
      if (quoteChar == 0) {
        if ((c == '"') || (c == '\'')) {
          quoteChar = c;
          sbString = new StringBuffer();
          sbString.append(c);
        } else if (c == '$') {
          // The space in front of '$' makes '${' start a new token even after text such as
          // 'x${...}'.
          sb.append(' ').append(c);
        } else if ((c == '{') && (prevChar == '$')) {
          quoteChar = c;
          sb.append(c);
        } else if (c == '=') {
          sb.append(' ').append(c).append(' ');
        } else if (c == '?') {
          throw new SQLQueryParseException(5044, ErrorMessages.format("SQL query '%1$s' is invalid.", sql) + " '?' is not a valid character.");
        } else {
          sb.append(c);
        }
      } else if (quoteChar == '{') {
        // Inside a parameter, a literal opened by either quote character is closed by the next
        // quote character of either kind.
        if (!inString && ((c == '"') || (c == '\''))) {
          inString = true;
          sbStringIn = new StringBuffer();
          sbStringIn.append(c);
        } else if (inString) {
          if ((c == '"') || (c == '\'')) {
            inString = false;
            sbStringIn.append(c);
            stringList.add(sbStringIn.toString());
            sb.append(PARAMETER_ESCAPE_DELIMITER).append('?');
          } else {
            sbStringIn.append(c);
          }
        } else if ((c == ' ') || (c == '\t') || (c == '\n') || (c == '\r')) {
          // Collapses a whitespace run to one delimiter and adds none straight after '{'.
          if ((prevChar != ' ') && (prevChar != '\t') && (prevChar != '\n') && (prevChar != '\r') && (prevChar != '{')) {
            sb.append(PARAMETER_ESCAPE_DELIMITER);
          }
        } else {
          if (prevChar == '=') {
            sb.append(PARAMETER_ESCAPE_DELIMITER);
          }
          sb.append(c);
          if (c == '}') {
            quoteChar = 0;
            // The space after '}' separates the parameter from following text in the split.
            sb.append(' ');
          }
        }
      } else if (quoteChar == c) {
        quoteChar = 0;
        sbString.append(c);
        stringList.add(sbString.toString());
        sb.append('?');
      } else {
        sbString.append(c);
      }
      prevChar = c;
    }
    return sb.toString();
  }
}
