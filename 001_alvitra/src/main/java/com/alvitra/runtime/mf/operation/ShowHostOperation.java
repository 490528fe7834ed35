package com.alvitra.runtime.mf.operation;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * An operation that, when invoked, shows basic information about the host. This
 * operation overrides the abstract definition of an operation and thus controls its own statement definition
 * object.
 */
public class ShowHostOperation extends AbstractHostOperation {
  /*===========================================================================*\
  *                                   CONSTANTS                                 *
  \*===========================================================================*/

  public static final String NAME = "show host";

  /*===========================================================================*\
  *                               STATIC CLASSES                                *
  \*===========================================================================*/

  /**
   * Defines the show host operation statement definition.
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
  public ShowHostOperation () {
    // The statement is just the action keywords and takes no parameters or modifiers.
    createDSLSyntax(NAME);

    syntax.setAction("SHOW HOST");

    syntax.setDescription("Shows basic information about the host.");
  }

  /*===========================================================================*\
  *                               PUBLIC METHODS                                *
  \*===========================================================================*/

  /**
   * @see com.alvitra.slex.lang.AbstractDSLOperation#convertDslToSl(DSLStatement)
   */
  @Override
  public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
    // The parsed statement is ignored because SHOW HOST has nothing to carry over.
    return new Definition();
  }

  @Override
  public SLResponse invoke (SLStatement statement, MFSession session, long timeout) throws Exception {
    // The reply content comes entirely from addBasicFields in the parent class.
    return new SLResponse(addBasicFields());
  }
}
