package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractSLANGTool;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

/**
 * ALTER PASSWORD in the tool. Without arguments it changes the password of the session's user,
 * asking for the old and the new password; with arguments it changes the password of the named
 * user. Either way the node's operation does the change.
 */
class AlterPasswordOperation extends AbstractSessionOperation
{
    private static final String NAME = "alter password";

    AlterPasswordOperation()
    {
        createDSLSyntax(NAME);

        syntax.setAction("ALTER PASSWORD");
        // The whole argument list is optional, but once the user name is given OLD and NEW must
        // follow.
        syntax.addModifier(
                new CompoundModifier(false)
                    .addParameter(new ExpressionParameter("UserName"))
                    .addModifier(new Modifier("OLD").addParameter(new StringParameter("OldPassword")).setSyntaxHintSpace())
                    .addModifier(new Modifier("NEW").addParameter(new StringParameter("NewPassword")).setSyntaxHintSpace())
                    .setSyntaxHintSpace());

        syntax.setDescription("Changes a password of the session's user.");
        syntax.setSyntaxDescription(
                "Optional parameters:\n\n" +
                "   user - Changes a password of the specified user.\n" +
                "             old - Old password to be checked.\n" +
                "             new - New password.");
        syntax.setExamples(
                "alter password\n" +
                "alter password User1 old 'xxx' new 'yyy'");
    }

    @Override
    public boolean isVisible(MFSession session)
    {
        return callable.isConnected() && !callable.isAnonymous();
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        if (!statement.existsParameter("UserName"))
            return new Definition();

        return new Definition(
                statement.getParameter("UserName").getValue(),
                statement.getParameter("OldPassword").getValue(),
                statement.getParameter("NewPassword").getValue());
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
    {
        Definition definition = (Definition)statement;

        String userName = definition.userName;
        String oldPassword = definition.oldPassword;
        String newPassword = definition.newPassword;

        if (userName == null)
        {
            userName = callable.getUserName();

            callable.println("");
            oldPassword = callable.readPassword("Old password: ");
            // A null read means the user cancelled input.
            if (oldPassword == null)
                return new AbstractSLANGTool.InterruptedResponse();

            newPassword = callable.readPassword("New password: ");
            if (newPassword == null)
                return new AbstractSLANGTool.InterruptedResponse();
        }

        return callable.invokeSessionRequest(
                new com.alvitra.runtime.mf.operation.security.AlterPasswordOperation.Definition(userName, oldPassword, newPassword));
    }

    static class Definition extends AbstractSLStatement
    {
        /**
         * Null when the command named no user, which means the session's user.
         */
        private String userName;
        private String oldPassword;
        private String newPassword;

        Definition()
        {
            super(NAME);
        }

        Definition(String userName, String oldPassword, String newPassword)
        {
            super(NAME);
            this.userName = userName;
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }
    }
}
