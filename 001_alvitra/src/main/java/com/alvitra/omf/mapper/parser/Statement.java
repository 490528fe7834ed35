package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.mapper.SemanticMapperException;

/**
 * Represents a Semantic Mapper statement.
 *
 */
public interface Statement {

  /**
   * Statement type enum.
   *
   */
  static enum StatementType {
    /** assignment */
    ASSIGNMENT,

    /** if */
    IF,

    /** case */
    CASE,

    /** for each */
    FOR_EACH,

    /** echo */
    ECHO
  };

  /**
   * Returns type of the statement.
   *
   * @return type of the statement
   */
  StatementType getType ();

  /**
   * Executes statement code.
   *
   * @param ctx the semantic mapper context with the current execution session
   * @throws SemanticMapperException SemanticMapperException
   */
  void execute(final SemanticMapperContext ctx) throws SemanticMapperException;
}
