/*
 * Defines the "set stats time ON|OFF" command. The parsed choice becomes a boolean in Definition,
 * and invoke passes it to callable.setStatsTimeOn, returning an empty SLResponse.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;

/**
 * DSL: set stats time {@literal ON | OFF}
 */
class SetStatsTimeOperation extends AbstractSessionOperation
{
    private static final String NAME = "set stats time";

    SetStatsTimeOperation()
    {
        createDSLSyntax(NAME);
        syntax.setAction("SET STATS TIME");
        // A choice modifier built from the ON and OFF keywords, placed after a space.
        syntax.addModifier(new ChoiceModifier()
                                  .addModifier(new Modifier("ON"))
                                  .addModifier(new Modifier("OFF"))
                                  .setSyntaxHint(SyntaxHint.SPACE));
        syntax.setDescription("set stats time on  - Enables to show a time of a command execution.\n"
                            + "set stats time off - Disables showing a time of a command execution.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException
    {
        // Only ON is tested, so any parse without the ON modifier, i.e. OFF, yields false.
        return new Definition(dsl.getModifier("ON").isPresent());
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession ms, long timeout) throws Exception
    {
        // The flag is applied locally, and no session request is made.
        callable.setStatsTimeOn(((Definition)sl).on);

        return new SLResponse();
    }

    static class Definition extends AbstractSLStatement
    {
        /**
         * true for ON, false otherwise.
         */
        private boolean on;

        Definition(boolean on)
        {
            super(NAME);

            this.on = on;
        }
    }
}
