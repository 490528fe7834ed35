/*
 * Defines the "set noheader" session operation with a TRUE/FALSE choice. convertDslToSl records
 * whether TRUE was given, and invoke passes that flag to the callable's setNoHeader.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;

class SetNoHeaderOperation extends AbstractSessionOperation {

  /** Constant defining the operation name */
  static private final String NAME = "set noheader";

  SetNoHeaderOperation() {
    createDSLSyntax(NAME);

    syntax.setAction("SET NOHEADER");
    // The two words are alternatives of one choice, written after a space, as in "set noheader
    // false".
    syntax.addModifier((AbstractModifier)
      new ChoiceModifier()
        .addModifier(new Modifier("TRUE"))
        .addModifier(new Modifier("FALSE"))
        .setSyntaxHint(SyntaxHint.SPACE));

    syntax.setDescription("Enables or disables a suppression of header in table responses.");
    syntax.setExamples("set noheader true");
  }

  static class Definition extends AbstractSLStatement {
    private boolean noHeader;

    Definition(boolean noHeader) {
      super(NAME);

      this.noHeader = noHeader;
    }
  }

  @Override
  public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
    // Only the presence of TRUE is tested, so FALSE and an absent choice both give noHeader false.
    // Example: "set noheader true" gives true, and "set noheader false" gives false.
    return new Definition(dsl.getModifier("TRUE").isPresent());
  }

  @Override
  public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
    // The cast relies on the statement having been built by convertDslToSl of this class.
    callable.setNoHeader(((Definition)statement).noHeader);
    return new SLResponse();
  }

}
