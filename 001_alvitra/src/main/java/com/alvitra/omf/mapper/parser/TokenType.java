package com.alvitra.omf.mapper.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Tokens with a text value are reachable through tokenByString; LITERAL, STRING_LITERAL, SPATH and
 * ALIAS have none and are never looked up that way.
 */
enum TokenType {
  LITERAL,
  STRING_LITERAL,
  CONCATENATION("+"),
  ASSIGNMENT_OPERAND("="),
  NOT_OPERAND("!"),
  GREATER_THAN(">"),

  GREATER_OR_EQUALS_THAN(">="),
  LESS_THAN("<"),
  LESS_OR_EQUALS_THAN("<="),
  EQUALS("=="),

  NOT_EQUALS("!="),
  AS("AS"),
  CAST("CAST"),
  SPATH,

  SUBSTRING("SUBSTR"),
  TRIM("TRIM"),

  FOR("FOR"),
  EACH("EACH"),

  OPEN_BRACKET("("),
  CLOSE_BRACKET(")"),
  COMMA(","),
  SEMICOLON(";"),

  ALIAS,

  IF("IF"),
  THEN("THEN"),
  ELSE("ELSE"),

  CASE("CASE"),
  WHEN("WHEN"),

  IN("IN"),

  DOMAIN("DOMAIN"),
  RANGE("RANGE"),
  COLON(":"),

  IS("IS"),
  NULL("NULL"),
  NOT("NOT"),

  QUERY("QUERY"),
  ECHO("ECHO");

  /** token value */
  String value;

  /** all token types */
  private static Map<String, TokenType> tokens = new HashMap<String, TokenType>();

  static {
    // The lookup map is filled once at class load. Lookup is exact and case-sensitive, so "if"
    // does not match IF, and a duplicate value would overwrite the earlier entry.
    for (TokenType token : values()) {
      if (token.getValue() != null && token.getValue().length() > 0) {
        tokens.put(token.getValue(), token);
      }
    }
  }

  /**
   * Return TokenType object matching to the supplied string.
   *
   * @param value string to look for
   * @return a matching token type
   */
  public static TokenType tokenByString(final String value) {
    // Returns null for any text that is not a token value.
    return tokens.get(value);
  }

  /**
   * Default constructor.
   */
  TokenType() {
  }

  /**
   * Instantiates new token type with defined value.
   *
   * @param value token value
   */
  TokenType(String value) {
    this.value = value;
  }

  /**
   * Returns a value of the token type.
   *
   * @return the value of the token type
   */
  public String getValue () {
    return value;
  }
}
