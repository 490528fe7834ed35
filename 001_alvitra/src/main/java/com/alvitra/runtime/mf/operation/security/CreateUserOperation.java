/*
 * Implements CREATE USER. The grammar, the conversion and the invocation live in public static
 * methods that the instance methods call, so the same steps can run with a syntax object or
 * security manager supplied by the caller. doInvoke creates the user from the name, password and
 * description, plus an optional vCard built from the statement's profile modifiers.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sef.dispatcher.AbstractSecurityOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

public class CreateUserOperation extends AbstractSecurityOperation
{
   public static final String NAME = "create user";
   
   public CreateUserOperation()
   {
      super(true);
      createDSLSyntax(NAME);
      // Fills the syntax object set up by createDSLSyntax on the line above.
      doFillSyntax(syntax);
   }
   
   @Override
   public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
   {
      // getSyntax(null) supplies the syntax text stored in the Definition.
      return doConvertDslToSl(statement, getSyntax(null));
   }
   
   @Override
   public SLResponse invoke(SLStatement statement, MFSession session, long timeoutMillis) throws Exception
   {
      return doInvoke(statement, getSecurityManager(session));
   }
   
   public static DSLStatementSyntax doFillSyntax(DSLStatementSyntax syntax)
   {
      syntax.setAction("CREATE USER").addActionParameter(new IdentifierParameter("Name"));
      syntax.addModifier(
            (AbstractModifier) new Modifier("PASSWORD", false)
            .addParameter(new StringParameter("Password"))
            .setSyntaxHintSpace());
      syntax.addModifier(
            (AbstractModifier) new Modifier("DESCRIPTION", false)
            .addParameter(new StringParameter("Description"))
            .setSyntaxHintSpace());
      
      // The profile modifiers are added with false here, where ALTER USER passes true.
      addProfileSyntax(syntax, false);
      
      syntax.setDescription("Creates a new user with the specified parameters.");
      syntax.setSyntaxDescription(
         "Optional parameters:\n\n" +
         "   password    - Password of the user. It must be a non-empty string\n" + 
         "                 If the password is not set, the new user will be created with a null password.\n" +
         "   description - Description of the user.\n" +
         "   profile     - Profile (vCard) of the user.");
      syntax.setExamples(
         "create user Bob\n" + 
         "create user Bob password '123'\n" + 
         "create user Bob password '123' description 'Example user.'\n" + 
         "create user Bob password '123' profile full name 'Bobby' role 'Developer' photo 'C:/Pictures/Bob.jpeg'");
      
      return syntax;
   }
   
   public static SLStatement doConvertDslToSl(DSLStatement statement, String syntax) throws ParsingException
   {
      // Password and Description are read by the names declared in doFillSyntax, and the statement
      // itself is kept so that doInvoke can build the profile from it.
      return new Definition(statement, syntax,
         statement.getParameter("Password").getValue(),
         statement.getParameter("Description").getValue());
   }
   
   /**
    * The statement must be this class's Definition, as produced by doConvertDslToSl; any other
    * type fails the cast.
    */
   public static SLResponse doInvoke(SLStatement statement, com.alvitra.sef.security.SecurityManager securityManager) throws Exception
   {
      final Definition definition = (Definition) statement;
      // The vCard argument is null when the statement has no PROFILE modifier.
      securityManager.createUser(definition.userName, definition.password, definition.description, getProfile(definition.statement));
      return new SLResponse();
   }

   /**
    * Builds a fresh vCard only when PROFILE is present. The boolean returned by the inherited
    * setProfile is ignored, so the filled card is returned either way.
    */
   private static vCard getProfile(DSLStatement statement) throws Exception
   {
      if (statement.existsModifier("PROFILE"))
      {
         final vCard vcard = new vCard();
         setProfile(vcard, statement);
         return vcard;
      }
      return null;
   }
   
   /**
    * Holds the password and description; the user name and the statement come from the parent
    * definition that AlterUserOperation also uses.
    */
   public static class Definition extends AbstractAlterCreateUserDefinition
   {
      private String password;
      private String description;
      
      public Definition(DSLStatement statement, String syntax, String password, String description) throws ParsingException
      {
         super(NAME, statement, syntax);
         this.password = password;
         this.description = description;
      }
      
      public String getPassword()
      {
         return password;
      }
      
      public String getDescription()
      {
         return description;
      }
   }
}
