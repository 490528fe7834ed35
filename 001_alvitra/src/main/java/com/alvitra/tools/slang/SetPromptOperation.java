/*
 * Defines the "set prompt" session operation, which chooses between a basic and an extended
 * prompt. convertDslToSl maps the choice to a boolean, and invoke applies it to the callable.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;

class SetPromptOperation extends AbstractSessionOperation {

  /** Constant defining the operation name */
  static private final String NAME = "set prompt";

  SetPromptOperation() {
    createDSLSyntax(NAME);

    syntax.setAction("SET PROMPT");
    syntax.addModifier((AbstractModifier)
                   new ChoiceModifier("PromptType")
                   .addPossibleValues("basic","extended")
                   .setSyntaxHintSpace());

    syntax.setDescription("Sets the type of prompt.");
    syntax.setExamples("set prompt basic\nset prompt extended");
  }

  static class Definition extends AbstractSLStatement {
    private boolean basicPrompt;

    Definition(boolean isBasicPrompt) {
      super(NAME);
      this.basicPrompt = isBasicPrompt;
    }
  }

  @Override
  public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
    // Any input without the basic modifier counts as extended: "set prompt basic" gives true, and
    // "set prompt extended" gives false.
    return new Definition(dsl.existsModifier("basic"));
  }

  @Override
  public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
    boolean basicPrompt = ((Definition)statement).basicPrompt;
    // setBasicPrompt is called only when the requested type differs from the current one, so
    // repeating the current setting makes no call.
    if (basicPrompt != callable.isBasicPrompt()) {
      callable.setBasicPrompt(basicPrompt);
    }

    return new SLResponse();
  }

}
