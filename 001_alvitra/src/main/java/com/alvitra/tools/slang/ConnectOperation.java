/*
 * Turns a parsed CONNECT command into a Definition and passes its fields to the tool's connect
 * call. The constructor declares the grammar. convertDslToSl copies only the parameters and
 * modifiers that were given and leaves the Definition defaults for the rest. invoke then hands the
 * URL, user, password, timeout, reliable flag, SSL choice and session type to callable.connect in
 * one call.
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
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

/**
 * Operation behind "CONNECT <URL> ['<User>' ['<Password>']]": opens a session to the sysplex with
 * the same optional timeout, reliability, SSL and session type as RECONNECT. Without a user the
 * tool asks for one if the node has security on.
 */
class ConnectOperation extends AbstractSessionOperation
{
    private static final String NAME = "connect";

    ConnectOperation()
    {
        createDSLSyntax(NAME);

        // The URL is a parameter of the action itself, not of a modifier, so it comes straight
        // after CONNECT.
        syntax.setAction("CONNECT").addActionParameter(new ExpressionParameter("URL"));
        // The modifier has no keyword, so User and then Password are read by position after the
        // URL; each is marked not required.
        syntax.addModifier(
                new Modifier()
                    .addParameter(new StringParameter("User").setRequired(false))
                    .addParameter(new StringParameter("Password").setRequired(false))
                    .setSyntaxHintSpace());
        // The declared range 1..Integer.MAX_VALUE keeps a given timeout positive, so -1 stays free
        // to mean that no TIMEOUT was given.
        syntax.addModifier(
                new Modifier("TIMEOUT", false)
                    .addParameter(new IntegerParameter("Timeout").setRange(1, Integer.MAX_VALUE))
                    .setSyntaxHintSpace());
        // RELIABLE and SSL take no parameter, so convertDslToSl checks only whether they are
        // present; R and S are their short forms.
        syntax.addModifier(new Modifier("RELIABLE", false).setAlias("R"));
        syntax.addModifier(new Modifier("SSL", false).setAlias("S"));
        // DIAGNOSTIC (short form DIAG) and ACTIVATOR are the options of one optional choice, and
        // convertDslToSl maps whichever is present to the session type.
        syntax.addModifier( new ChoiceModifier(false)
                    .addModifier(new Modifier("DIAGNOSTIC").setAlias("DIAG"))
                    .addPossibleValue("ACTIVATOR"));

        syntax.setDescription("Connects to the sysplex using the specified URL.");
        syntax.setSyntaxDescription(
                "URL must have the following format: [tlp(s)://]<host>:<port> (e.g. tlp://localhost:5000 or 127.0.0.1:5000).\n" +
                "If the user is not specified and the node has security enabled, the user and password are prompted.\n\n" +
                "Optional parameters:\n\n" +
                        "   <User> <Password> - Name and password of the user.\n" +
                        "   timeout <Timeout> - Time (in seconds) of waiting for connection establishment.\n" +
                        "                       Default is 10 seconds.\n" +
                        "   reliable          - Allows the tool to restore session after connection break.\n" +
                        "                       This parameter is not applicable to Diagnostic or Activator sessions.\n" +
                        "   ssl               - Allows to establish SSL connection.\n" +
                        "   diagnostic        - Opens a diagnostic session to the sysplex.\n" +
                        "   activator         - Opens a session to the Activator.");
        syntax.setExamples(
                "connect localhost:5000\n" +
                        "connect tlp://localhost:5000 'Admin' 'Admin'\n" +
                        "connect localhost:5000 'Admin' 'Admin' timeout 5 reliable\n" +
                        "connect localhost:5000 diagnostic\n" +
                        "connect localhost:6666 activator");
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
    {
        // convertDslToSl below builds a Definition, which is the object this cast expects.
        Definition dfn = (Definition)statement;
        // The connect itself prints its progress and errors, so no result is printed for this
        // statement.
        callable.connect(dfn.url, dfn.user, dfn.password, dfn.timeout, dfn.reliable, dfn.ssl, dfn.sessionType);
        return new AbstractSLANGTool.IgnoredResponse();
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        // The URL is read without an existsParameter check, unlike every optional value below.
        Definition statement = new Definition(dslStatement.getParameter("URL").getValue());

        if (dslStatement.existsParameter("User")) {
            statement.user = dslStatement.getParameter("User").getValue();
        }

        if (dslStatement.existsParameter("Password")) {
            statement.password = dslStatement.getParameter("Password").getValue();
        }

        if (dslStatement.existsParameter("Timeout")) {
            // For example, "timeout 5" stores 5; a statement without TIMEOUT keeps the default of
            // -1.
            statement.timeout = Integer.parseInt(dslStatement.getParameter("Timeout").getValue());
        }

        // reliable is a plain boolean, so a missing RELIABLE simply leaves it false.
        statement.reliable = dslStatement.existsModifier("RELIABLE");

        // Unlike reliable, ssl is only ever set to true here, so the Boolean keeps its null
        // default when SSL is absent.
        if (dslStatement.existsModifier("SSL")) {
            statement.ssl = true;
        }

        if (dslStatement.existsModifier("DIAGNOSTIC")) {
            statement.sessionType = AbstractSLANGTool.SessionType.DIAGNOSTIC;
        }

        // ACTIVATOR is checked after DIAGNOSTIC, so if both were present ACTIVATOR would win; with
        // neither, the type stays STANDARD.
        if (dslStatement.existsModifier("ACTIVATOR")) {
            statement.sessionType = AbstractSLANGTool.SessionType.ACTIVATOR;
        }

        return statement;
    }

    /**
     * Carries the parsed values from convertDslToSl to invoke; its private fields are reachable
     * from the enclosing class.
     */
    static class Definition extends AbstractSLStatement
    {
        private String url;
        private String user;
        private String password;
        /**
         * -1 marks "no TIMEOUT given".
         */
        private int timeout = -1;
        private boolean reliable = false;
        /**
         * Null means SSL was not requested, so the URL's own scheme decides.
         */
        private Boolean ssl = null;
        private AbstractSLANGTool.SessionType sessionType = AbstractSLANGTool.SessionType.STANDARD;

        Definition(String url)
        {
            super(NAME);
            this.url = url;
        }
    }
}
