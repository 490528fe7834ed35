/*
 * Defines RECONNECT, which reopens a session through the callable tool using the URL of the latest
 * session. The optional TIMEOUT, RELIABLE and SSL modifiers, plus a choice between DIAGNOSTIC and
 * ACTIVATOR, are parsed into a Definition. The Definition's defaults mean "not given". invoke
 * hands all four values to callable.reconnect and returns an ignored response. The command is
 * hidden until the callable has recorded a URL.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractSLANGTool;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IntegerParameter;

class ReconnectOperation extends AbstractSessionOperation
{
    private static final String NAME = "reconnect";

    public ReconnectOperation()
    {
        createDSLSyntax(NAME);

        syntax.setAction("RECONNECT");
        // The range 1 to Integer.MAX_VALUE makes the syntax reject zero or negative timeouts, and
        // it keeps Integer.parseInt in convertDslToSl within int bounds.
        syntax.addModifier(
                new Modifier("TIMEOUT", false)
                    .addParameter(new IntegerParameter("Timeout").setRange(1, Integer.MAX_VALUE))
                    .setSyntaxHintSpace());
        syntax.addModifier(new Modifier("RELIABLE", false).setAlias("R"));
        syntax.addModifier(new Modifier("SSL", false).setAlias("S"));
        // DIAGNOSTIC (alias DIAG) and ACTIVATOR are grouped as alternatives of one optional choice
        // modifier.
        syntax.addModifier( new ChoiceModifier(false)
                    .addModifier(new Modifier("DIAGNOSTIC").setAlias("DIAG"))
                    .addPossibleValue("ACTIVATOR"));

        syntax.setDescription("Reconnects to the sysplex using URL of the latest session.");
        syntax.setSyntaxDescription(
                "Parameters:\n\n" +
                        "   timeout <Timeout> - Time (in seconds) of waiting for connection establishment.\n" +
                        "                       Default is 10 seconds.\n" +
                        "   reliable          - Allows the tool to restore session after connection break.\n" +
                        "                       This parameter is not applicable to Diagnostic or Activator sessions.\n" +
                        "   ssl               - Allows to establish SSL connection.\n" +
                        "   diagnostic        - Opens a diagnostic session to the sysplex using URL of the latest session.\n" +
                        "   activator         - Opens a session to the Activator using using URL of the latest session.");
        syntax.setExamples(
                "reconnect\n" +
                        "reconnect diagnostic\n" +
                        "reconnect activator\n" +
                        "reconnect timeout 5\n" +
                        "reconnect reliable\n"  +
                        "reconnect timeout 5 reliable");
    }

    @Override
    public boolean isVisible(MFSession session) {
        // The command is offered only after a URL has been recorded, since reconnect works from
        // the latest session's URL.
        return callable.getURL() != null;
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
    {
        Definition dfn = (Definition)statement;
        // With no modifiers, reconnect receives a timeout of -1, reliable false, ssl null and
        // session type STANDARD.
        callable.reconnect(dfn.timeout, dfn.reliable, dfn.ssl, dfn.sessionType);
        return new AbstractSLANGTool.IgnoredResponse();
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        Definition statement = new Definition();

        // Example: "reconnect timeout 5" sets the timeout to 5; without TIMEOUT the field keeps
        // its -1 default.
        if (dslStatement.existsParameter("Timeout")) {
            statement.setTimeout(Integer.parseInt(dslStatement.getParameter("Timeout").getValue()));
        }

        if (dslStatement.existsModifier("RELIABLE")) {
            statement.setReliable(true);
        }

        if (dslStatement.existsModifier("SSL")) {
            statement.setSSL(true);
        }

        // ACTIVATOR is checked after DIAGNOSTIC, so if both were present the session type would
        // end up as ACTIVATOR.
        if (dslStatement.existsModifier("DIAGNOSTIC")) {
            statement.setSessionType(AbstractSLANGTool.SessionType.DIAGNOSTIC);
        }

        if (dslStatement.existsModifier("ACTIVATOR")) {
            statement.setSessionType(AbstractSLANGTool.SessionType.ACTIVATOR);
        }

        return statement;
    }

    static class Definition extends AbstractSLStatement
    {
        /**
         * -1 stands for "no timeout given"; the syntax range starts at 1, so a parsed value can
         * never collide with it.
         */
        private int timeout = -1;
        private boolean reliable = false;
        /**
         * A boxed Boolean lets null mean "SSL not specified" as distinct from false;
         * convertDslToSl only ever sets it to true.
         */
        private Boolean ssl = null;
        private AbstractSLANGTool.SessionType sessionType = AbstractSLANGTool.SessionType.STANDARD;
        Definition()
        {
            super(NAME);
        }
        void setTimeout(int timeout) {
            this.timeout = timeout;
        }
        void setReliable(boolean reliable) {
            this.reliable = reliable;
        }
        void setSSL(boolean ssl) { this.ssl = ssl; }
        void setSessionType(AbstractSLANGTool.SessionType sessionType) {
            this.sessionType = sessionType;
        }
    }
}
