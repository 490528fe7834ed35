/*
 * Registers the SHOW VERSION statement. invoke prints a banner into an in-memory buffer and
 * returns the captured text as the response. The banner comes from the callable's container when
 * one is set, otherwise from the static Banner helper.
 */
package com.alvitra.runtime.mf.operation;

import com.alvitra.lib.utils.Banner;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * An operation that, when invoked, shows information about the version of Runtime. This
 * operation overrides the abstract definition of an operation and thus controls its own statement definition
 * object.
 */
public class ShowVersionOperation extends AbstractDiagnosticOperation<RuntimeContext> {
  /*===========================================================================*\
  *                                   CONSTANTS                                 *
  \*===========================================================================*/

  public static final String NAME = "show version";

  /*===========================================================================*\
  *                               STATIC CLASSES                                *
  \*===========================================================================*/

  /**
   * Defines the show version operation statement definition.
   */
  public static class Definition extends AbstractSLStatement {
    /**
     * The statement has no parameters, so the definition carries only the operation NAME.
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
  public ShowVersionOperation () {
    createDSLSyntax(NAME);

    syntax.setAction("SHOW VERSION");

    syntax.setDescription("Shows information about the version of Runtime.");
  }

  /*===========================================================================*\
  *                               PUBLIC METHODS                                *
  \*===========================================================================*/

  /**
   * @see com.alvitra.slex.lang.AbstractDSLOperation#convertDslToSl(DSLStatement)
   */
  @Override
  public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
    return new Definition();
  }

  @Override
  public SLResponse invoke (SLStatement statement, MFSession session, long timeout) throws Exception {
    // The ByteArrayOutputStream collects everything the PrintStream writes, so the banner is
    // returned as text instead of going to a console.
    ByteArrayOutputStream result = new ByteArrayOutputStream();

    // callable is inherited from the base operation, and a null container selects
    // Banner.printBanner. Both branches write to the same buffer, so the response has the same
    // form either way.
    if(callable.getContainer() != null) {
      callable.getContainer().printBanner(new PrintStream(result));
    } else {
      Banner.printBanner(new PrintStream(result));
    }

    // ByteArrayOutputStream.toString decodes the buffered bytes with the platform default charset.
    return new SLResponse(result.toString());
  }
}
