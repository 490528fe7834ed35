/*
 * Defines the "set noprompt" session operation: one boolean parameter is parsed into a Definition,
 * and invoke passes that value to the callable's setNoPrompt.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.BooleanParameter;

public class SetNoPromptOperation extends AbstractSessionOperation {

  /** Constant defining the operation name */
  static private final String NAME = "set noprompt";

  SetNoPromptOperation() {
    createDSLSyntax(NAME);

    syntax.setAction("set noprompt")
      .addParameter(new BooleanParameter("noprompt"));

    syntax.setDescription("Enables/disables prompt.");
    syntax.setExamples("set noprompt true");
  }

  /**
   * Carries the parsed flag from convertDslToSl to invoke.
   */
  static class Definition extends AbstractSLStatement {
    private boolean noprompt;

    Definition(boolean noPrompt) {
      super(NAME);

      this.noprompt = noPrompt;
    }
  }

  @Override
  public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
    // The text is lower-cased and read by Boolean.valueOf, which yields true only for "true". So
    // "TRUE" gives true, while "yes" or "1" give false.
    return new Definition(Boolean.valueOf(dsl.getParameter("noprompt").getValue().toLowerCase()));
  }

  @Override
  public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
    callable.setNoPrompt(((Definition)statement).noprompt);
    return new SLResponse();
  }

}
