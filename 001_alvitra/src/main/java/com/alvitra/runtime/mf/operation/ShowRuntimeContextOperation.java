package com.alvitra.runtime.mf.operation;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;

/**
 * An operation that, when invoked, shows the context name of the current SLANG session. This
 * operation overrides the abstract definition of an operation and thus controls its own statement definition
 * object.
 */
public class ShowRuntimeContextOperation<T extends SLCallable> extends AbstractDSLOperation<T>  {
  /*===========================================================================*\
  *                                   CONSTANTS                                 *
  \*===========================================================================*/

  public static final String NAME = "show runtime context";

  /*===========================================================================*\
  *                               STATIC CLASSES                                *
  \*===========================================================================*/

  /**
   * Defines the show runtime context operation statement definition.
   */
  public static class Definition extends AbstractSLStatement {
    /**
     * The statement has no parameters, so only the operation name is stored.
     */
    public Definition() {
      super(NAME);
    }
  }

  /*===========================================================================*\
  *                                CONSTRUCTORS                                 *
  \*===========================================================================*/

  /**
   * Creates a new operation.
   */
  public ShowRuntimeContextOperation () {
    // Passes two flags to AbstractDSLOperation; their meaning is set by the base class.
    super(false, true);

    createDSLSyntax(NAME);

    syntax.setAction("SHOW RUNTIME CONTEXT");

    syntax.setDescription("Shows the context name of the current SLANG session.");

    // The session tag groups this operation with the session-related commands.
    syntax.addTag(OperationTag.session);
  }

  /*===========================================================================*\
  *                               PUBLIC METHODS                                *
  \*===========================================================================*/

  /**
   * @see AbstractDSLOperation#convertDslToSl(DSLStatement)
   */
  @Override
  public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
    // The parsed statement is ignored because there is nothing to carry over.
    return new Definition();
  }

  @Override
  public SLResponse invoke (SLStatement statement, MFSession session, long timeout) throws Exception {
    // The context name reported is the session's resource name.
    return new SLResponse(session.getResourceName());
  }
}
