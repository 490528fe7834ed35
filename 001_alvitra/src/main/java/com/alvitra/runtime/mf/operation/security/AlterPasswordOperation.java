/*
 * Defines the ALTER PASSWORD command. The constructor builds its grammar, convertDslToSl turns a
 * parsed statement into a Definition holding the user name, old password and new password, and
 * invoke hands those values, together with the session owner, to the inherited doInvoke. The help
 * text methods switch on isFromSlangTool, so that tool shows every argument as optional while
 * other callers see the grammar built in the constructor.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractAlterPasswordOperation;
import com.alvitra.sef.security.User;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

public class AlterPasswordOperation extends AbstractAlterPasswordOperation
{
   /**
    * Used by both the outer class and Definition: it names the DSL syntax and labels each
    * Definition statement.
    */
   private static final String NAME = "alter password";
   
   public AlterPasswordOperation()
   {
      createDSLSyntax(NAME);
      // The user name is an expression parameter, while both passwords below are strings delimited
      // by a single quote on each side, as in old 'xxx'.
      syntax.setAction("ALTER PASSWORD").addActionParameter(new ExpressionParameter("UserName"));
      syntax.addModifier(
         (AbstractModifier) ((Modifier) new Modifier("OLD").setSyntaxHintSpace())
            .addParameter(new StringParameter("OldPassword", '\'', '\'')));
      syntax.addModifier(
         (AbstractModifier) ((Modifier) new Modifier("NEW").setSyntaxHintSpace())
            .addParameter(new StringParameter("NewPassword", '\'', '\'')));
   }
   
   @Override
   public String getSyntax(MFSession session)
   {
      // For the tool the whole argument list is shown in brackets as optional; for any other
      // caller the text comes from the grammar built in the constructor.
      return isFromSlangTool(session) ? "alter password [<UserName> old '<OldPassword>' new '<NewPassword>']" : syntax.getSyntax();
   }

   @Override
   public String getDescription(MFSession session)
   {
      return isFromSlangTool(session) ? "Changes a password of the session's user." : "Changes a password of the specified user.";
   }
   
   @Override
   public String getSyntaxDescription(MFSession session)
   {
      return (isFromSlangTool(session) ? "Optional parameters:\n\n" : "Parameters:\n\n") +
         "   user - Changes a password of the specified user.\n" + 
         "             old - Old password to be checked.\n" + 
         "             new - New password.";
   }

   @Override
   public String getExamples(MFSession session)
   {
      // The bare form alter password is listed as an example only for the tool, which matches the
      // optional arguments described above.
      return (isFromSlangTool(session) ? "alter password\n" : "") +
         "alter password User1 old 'xxx' new 'yyy'";
   }

   @Override
   public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
   {
      // Each value is read by the parameter name declared in the constructor, so renaming a
      // parameter there needs the same change here.
      return new Definition(
         statement.getParameter("UserName").getValue(), 
         statement.getParameter("OldPassword").getValue(), 
         statement.getParameter("NewPassword").getValue());
   }

   @Override
   public SLResponse invoke(SLStatement statement, MFSession session, long timeoutMillis) throws Exception
   {
      final Definition definition = (Definition) statement;
      // The session owner is cast to User and passed first, ahead of the target name and both
      // passwords; the response carries no text.
      doInvoke((User) session.getOwner(), definition.userName, definition.oldPassword, definition.newPassword);
      return new SLResponse();
   }
   
   /**
    * This class contains data for the Alter Password operation.
    */
   public static class Definition extends AbstractSLStatement
   {
      private String userName;
      private String oldPassword;
      private String newPassword;
      
      /**
       * Leaves all three fields null; only the public constructor fills them.
       */
      protected Definition()
      {
         super(NAME);
      }

      /**
       * Creates a new instance of Alter Password operation slang statement.
       * @param userName Name of user the password of which should be changed.
       * @param oldPassword Old password to be checked
       * @param newPassword New password. 
       */
      public Definition(String userName, String oldPassword, String newPassword)
      {
         super(NAME);
         this.userName = userName;
         this.oldPassword = oldPassword;
         this.newPassword = newPassword;
      }
      
      public String getUserName()
      {
         return userName;
      }
   }
}
