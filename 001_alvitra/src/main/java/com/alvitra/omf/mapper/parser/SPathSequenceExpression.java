package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.mapper.SemanticMapperException;

/**
 * Represents SPATH sequence expression, where the spath is resolved against the current element of a sequence handler.
 *
 */
public class SPathSequenceExpression extends SPathExpression {

  /** the sequence handler providing the current element */
  private SequenceHandler handler = null;

  /**
   * Index 2 in the inherited exprs and params lists holds the sequence spath; slots below it
   * belong to the base expression.
   */
  private static final int SEQ_SPATH = 2;

  /**
   * Default constructor.
   */
  SPathSequenceExpression() {
    super(ExpressionType.SPATH_SEQUENCE);
  }

  /**
   * Set the sequence spath expression.
   *
   * @param spath spath expression to be set
   */
  public void setSequenceSpath (final String spath) {
    exprs.add(SEQ_SPATH, spath);
  }

  /**
   * Returns the sequence spath expression.
   *
   * @return the sequence spath expression
   */
  public String getSequenceSpath () {
    String seqSpath = (String) exprs.get(SEQ_SPATH);
    if (seqSpath == null || seqSpath.trim().length() == 0) {
        // A missing or blank sequence spath resolves to "//", e.g. null gives "//", "name" gives
        // "//name" and "/name" gives "//name".
        return "//";
    } else {
        if (seqSpath.trim().startsWith("//")) {
            return seqSpath;
        } else if (seqSpath.trim().startsWith("/")) {
            return "/" + seqSpath;
        } else {
            return "//" + seqSpath;
        }
    }
  }

  /**
   * Looks up the sequence handler in the context, creating and registering it if absent.
   *
   * @param ctx mapper context
   * @throws SemanticMapperException if any problem occur
   */
  void init (final SemanticMapperContext ctx) throws SemanticMapperException {
    try {
      if (handler == null) {
        // Handlers are cached in the context under alias concatenated with spath, so every
        // expression over the same sequence shares one cursor.
        handler = (SequenceHandler) ctx.getSequenceObjects().get(getAlias() + getSpath());
        if (handler == null) {
          handler = SequenceHandler.getHandler(ctx, getAlias(), getSpath());
          ctx.getSequenceObjects().put(getAlias() + getSpath(), handler);
        }
      }
    } catch (Exception error) {
      // Any lookup or creation failure surfaces as code 3013 carrying only the cause's message.
      throw new SemanticMapperException(3013, error.getMessage());
    }
  }

  /**
   * Sequence-based get method implementation.
   *
   * @param ctx mapper context
   * @return the value as expression result
   * @throws SemanticMapperException if any problem occur
   */
  @Override
  Object evaluate (final SemanticMapperContext ctx) throws SemanticMapperException {
    // initialize nested spathExpression
    evaluateParams(ctx);
    if (handler ==  null) {
      init(ctx);
    }
    // The sequence path is applied to the current element only when one exists and the parameter
    // slot is a String; otherwise the plain spath of the base expression is evaluated.
    Object currentObject = handler.getCurrent();
    if (currentObject != null && params.get(SEQ_SPATH) instanceof String) {
      try {
        return ctx.getSdrManager().getValueAtPath(getSequenceSpath(), currentObject);
      } catch (Exception error) {
        throw new SemanticMapperException(3013, error.getMessage());
      }
    }
    return super.evaluate(ctx);

  }
}
