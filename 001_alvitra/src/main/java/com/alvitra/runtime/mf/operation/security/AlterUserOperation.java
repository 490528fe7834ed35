/*
 * Implements ALTER USER, which changes one existing user through the security manager. The
 * constructor declares the grammar, and convertDslToSl copies only the parameters actually present
 * into a Definition, leaving the rest null. invoke then applies the non-null values to the user it
 * looks up. A password reset or password change ends invoke at once; otherwise the organization is
 * set directly, the field and attribute edits feed into a single updateUser call, and the profile
 * modifier is handled last through setProfile.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.runtime.mf.operation.SetParametersModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sef.dispatcher.AbstractSecurityOperation;
import com.alvitra.sef.security.User;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.BooleanParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;
import com.alvitra.slex.lang.value.StatementSetValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class AlterUserOperation extends AbstractUserOperation
{
   public static final String NAME = "alter user";
      
   public AlterUserOperation()
   {
      super(false);
      createDSLSyntax(NAME);
      syntax.setAction("ALTER USER").addActionParameter(new IdentifierParameter("Name"));
      // SET PASSWORD, OLD and NEW are grouped in one compound modifier, as in set password old
      // 'OldPass' new 'NewPass'.
      syntax.addModifier(
            new CompoundModifier(false)
            .addModifier(new Modifier("SET PASSWORD"))
            .addModifier((AbstractModifier) new Modifier("OLD").addParameter(new StringParameter("OldPassword")))
            .addModifier((AbstractModifier) new Modifier("NEW").addParameter(new StringParameter("NewPassword"))));
      syntax.addModifier(new Modifier("RESET PASSWORD", false));
      syntax.addModifier(
         (AbstractModifier) new Modifier("ORGANIZATION", false).addParameter(
            (SyntaxParameter) new IdentifierParameter("Organization")
               .setCompletionAdviser(new AbstractSecurityOperation.OrganizationsAdviser())));
      syntax.addModifier(
            (AbstractModifier) new Modifier("ALIAS", false).addParameter(new StringParameter("Alias", '\'', '\'')));
      syntax.addModifier(
            (AbstractModifier) new Modifier("DESCRIPTION", false).addParameter(new StringParameter("Description")));
      syntax.addModifier((AbstractModifier) new Modifier("DISTINGUISHED ENTITY", false).addParameter(new BooleanParameter("DistinguishedEntity")));
      syntax.addModifier((AbstractModifier) new Modifier("SUDO CAPABLE", false).addParameter(new BooleanParameter("SudoCapable")));
      syntax.addModifier((AbstractModifier) new Modifier("CREATE DROPBOX", false).addParameter(new BooleanParameter("DropBoxOwner")));
      // Attributes are written as name = 'value' pairs and are read back as a map by
      // SetParametersModifier.getValue.
      syntax.addModifier(new SetParametersModifier("SET ATTRIBUTES", "Attributes", false));
      syntax.addModifier((AbstractModifier) new Modifier("REMOVE ATTRIBUTES", false).addParameter(new SetParameter("RemoveAttributes", new IdentifierParameter("Name"))));
      
      // Adds the profile modifiers, including the profile clear form; true is passed here, where
      // CreateUserOperation passes false.
      addProfileSyntax(syntax, true);
      
      syntax.setDescription("Alters parameters of the specified user.");
      syntax.setSyntaxDescription(
         "Optional parameters:\n\n" +
         "   set password         - Sets the user password.\n" + 
         "   reset password       - Resets the user password.\n" + 
         "   alias                - Alias of the user.\n" +
         "   description          - Description of the user.\n" + 
         "   distinguished entity - Specifies if the user is a distinguished entity.\n" + 
         "   sudo capable         - Specifies if the user is sudo capable.\n" +
         "   create dropbox       - Specifies if the user can create new DropBoxes.\n" +
         "   set attributes       - Sets the specified list of attributes.\n" +
         "                          This list consist of pairs <name> = '<value>' which must be separated by comma:\n" +
         "                             name  - the name of the attribute.\n" +
         "                             value - the value of the attribute.\n" +
         "   remove attributes    - Removes the specified list of attributes.\n" +
         "                          This list consist of attribute names which must be separated by comma.\n" +
         "   profile              - Profile (vCard) of the user.\n" + 
         "   profile clear        - Clears the user profile (vCard).");
      syntax.setExamples(
         "alter user Bob organization Org1\n" +
         "alter user Bob alias 'Bobby'\n" +
         "alter user Bob description 'Example'\n" +
         "alter user Bob distinguished entity true set attributes (name1 = 'value1', name2 = 'value2')\n" +
         "alter user Bob alias 'Bobby' description 'Example' sudo capable true set attributes (name = 'value')\n" +
         "alter user Bob profile full name 'Bobby' role 'Developer' photo 'C:/Pictures/Bob.jpeg'\n" +
         "alter user Bob reset password\n" +
         "alter user Bob set password old 'OldPass' new 'NewPass'");
   }

   @Override
   public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
   {
      // A statement with two or fewer values is rejected with a syntax error saying that at least
      // one parameter is needed.
      if (statement.getValuesCount() <= 2)
         throw new ParsingException(getSyntaxErrorMessage("At least one parameter must be specified."));
      
      // The syntax text from getSyntax(null) goes into the Definition together with the statement,
      // which invoke later reads for the PROFILE modifier.
      final Definition result = new Definition(statement, getSyntax(null));
      if (statement.existsParameter("Organization"))
         result.setOrganization(statement.getParameter("Organization").getValue());
      if (statement.existsParameter("Alias"))
         result.setAlias(statement.getParameter("Alias").getValue());
      if (statement.existsParameter("Description"))
         result.setDescription(statement.getParameter("Description").getValue());
      if (statement.existsParameter("DistinguishedEntity"))
         result.setDistinguishedEntity(Boolean.parseBoolean(statement.getParameter("DistinguishedEntity").getValue()));
      if (statement.existsParameter("SudoCapable"))
         result.setSudoCapable(Boolean.parseBoolean(statement.getParameter("SudoCapable").getValue()));
      if (statement.existsParameter("DropBoxOwner"))
         result.setDropBoxOwner(Boolean.parseBoolean(statement.getParameter("DropBoxOwner").getValue()));
      if (statement.existsParameter("Attributes"))
         result.setAttributes(SetParametersModifier.getValue(statement, "Attributes"));
      if (statement.existsParameter("OldPassword"))
         result.setOldPassword(statement.getParameter("OldPassword").getValue());
      if (statement.existsParameter("NewPassword"))
         result.setNewPassword(statement.getParameter("NewPassword").getValue());
      // Reset is keyed on the modifier itself because it takes no parameter; when the modifier is
      // absent the flag stays false.
      if (statement.existsModifier("RESET PASSWORD"))
         result.setReset(true);
      if (statement.existsParameter("RemoveAttributes"))
      {
         final StatementSetValue set = statement.getSet("RemoveAttributes");
         // Each set element's Name value is collected into a set, so duplicates collapse: (a, b,
         // a) becomes {a, b}.
         result.setRemoveAttributes(IntStream.range(0, set.size())
            .mapToObj(i -> set.getElement(i).getParameter("Name").getValue())
            .collect(Collectors.toSet()));
      }
      
      return result;
   }
   
   @Override
   public SLResponse invoke(SLStatement statement, MFSession session, long timeoutMillis) throws Exception
   {
      final Definition definition = (Definition) statement;
      final com.alvitra.sef.security.SecurityManager securityManager = getSecurityManager(session);
      // When lookupUser returns null, control skips the whole block and reaches the User not found
      // response, which is flagged false.
      final User user = securityManager.lookupUser(definition.userName);
      if (user != null)
      {
         // A reset returns the generated password in the response and skips every other option. A
         // given old password likewise ends the method right after changePassword, so options
         // combined with either one are not applied.
         if (definition.reset)
            return new SLResponse("New password: " + securityManager.resetPassword(definition.userName));
         else if (definition.oldPassword != null)
         {
            securityManager.changePassword(definition.userName, definition.oldPassword, definition.newPassword);
            return new SLResponse();
         }
         
         // The organization goes straight to the security manager and takes no part in the
         // needUpdate logic below.
         if (definition.organization != null)
            securityManager.setUserOrganization(definition.userName, definition.organization);
         // Each user setter below runs inside doUpdate, and the result of each call is assigned to
         // needUpdate.
         boolean needUpdate = false;
         if (definition.alias != null)
            needUpdate = doUpdate(() -> user.setAlias(definition.alias));
         if (definition.description != null)
            needUpdate = doUpdate(() -> user.setDescription(definition.description));
         if (definition.distinguishedEntity != null)
            needUpdate = doUpdate(() -> user.setDistinguishedEntity(definition.distinguishedEntity));
         if (definition.sudoCapable != null)
            needUpdate = doUpdate(() -> user.setSudoCapable(definition.sudoCapable));
         if (definition.dropBoxOwner != null)
            needUpdate = doUpdate(() -> user.setDropBoxOwner(definition.dropBoxOwner));
         if (definition.attributes != null)
            needUpdate = doUpdate(() -> {
               for (Map.Entry<String, String> entry : definition.attributes.entrySet())
                  user.setAttribute(entry.getKey(), entry.getValue());
            });
         if (definition.removeAttributes != null)
            needUpdate = doUpdate(() -> {
               for (String name : definition.removeAttributes)
                  user.removeAttribute(name);
            });
         // The changed user is saved through updateUser, with the session owner passed as the
         // first argument.
         if (needUpdate)
            updateUser((User)session.getOwner(), user);

         // The profile is handled after the update, using the user's own name, whether or not any
         // other field changed.
         if (definition.statement.existsModifier("PROFILE"))
            setProfile(user.getName().toString(), definition.statement, securityManager);

         return new SLResponse();
      }
      return new SLResponse("User not found.", false);
   }
   
   /**
    * With CLEAR, the stored vCard is first set to null. The current vCard, or a new empty one when
    * none exists, is then filled from the statement, and it is stored only if the inherited
    * setProfile returns true.
    */
   private void setProfile(final String userName, DSLStatement statement, com.alvitra.sef.security.SecurityManager securityManager) throws Exception
   {
      if (statement.existsModifier("CLEAR"))
         securityManager.setVCard(userName, null);
      vCard vcard = securityManager.getVCard(userName);
      if (vcard == null)
         vcard = new vCard();
      if (setProfile(vcard, statement))
         securityManager.setVCard(userName, vcard);
   }
   
   /**
    * Holds the parsed options. A field left null, or reset left false, means the option was not
    * given, and invoke skips it.
    */
   public static class Definition extends AbstractAlterCreateUserDefinition
   {
      private String organization;
      private String alias;
      private String description;
      /**
       * Boxed so that null can mean not given; the is getters below report null as false.
       */
      private Boolean distinguishedEntity;
      private Boolean sudoCapable;
      private Boolean dropBoxOwner;
      private Map<String, String> attributes;
      private Set<String> removeAttributes;
      private String oldPassword;
      private String newPassword;
      /**
       * Primitive, so it is false unless RESET PASSWORD was present.
       */
      private boolean reset;
      
      public Definition(DSLStatement statement, String syntax) throws ParsingException
      {
         super(NAME, statement, syntax);
      }
      
      public String getOrganization()
      {
         return organization;
      }

      public void setOrganization(String organization)
      {
         this.organization = organization;
      }

      public String getAlias()
      {
         return alias;
      }

      public void setAlias(String alias)
      {
         this.alias = alias;
      }

      public String getDescription()
      {
         return description;
      }

      public void setDescription(String description)
      {
         this.description = description;
      }

      public boolean isDistinguishedEntity()
      {
         return distinguishedEntity != null && distinguishedEntity;
      }

      public void setDistinguishedEntity(boolean distinguishedEntity)
      {
         this.distinguishedEntity = distinguishedEntity;
      }

      public boolean isSudoCapable()
      {
         return sudoCapable != null && sudoCapable;
      }

      public void setSudoCapable(boolean sudoCapable)
      {
         this.sudoCapable = sudoCapable;
      }

      public Boolean getDropBoxOwner()
      {
         return dropBoxOwner;
      }

      public void setDropBoxOwner(Boolean dropBoxOwner)
      {
         this.dropBoxOwner = dropBoxOwner;
      }

      public Map<String, String> getAttributes()
      {
         // Returns a copy, or an empty map when no attributes were given, so changes to the result
         // do not reach the stored map.
         return attributes != null ? new HashMap<>(attributes) : new HashMap<>();
      }

      public void setAttributes(Map<String, String> attributes)
      {
         this.attributes = attributes;
      }

      public Set<String> getRemoveAttributes()
      {
         // Follows the same copy rule as getAttributes: a fresh set, empty when no names are to be
         // removed.
         return removeAttributes != null ? new HashSet<>(removeAttributes) : new HashSet<>();
      }

      public void setRemoveAttributes(Set<String> removeAttributes)
      {
         this.removeAttributes = removeAttributes;
      }

      /**
       * Replaces the inherited statement that invoke reads for the PROFILE modifier.
       */
      void setStatement(DSLStatement statement)
      {
         this.statement = statement;
      }

      public void setReset(boolean reset)
      {
         this.reset = reset;
      }

      public void setOldPassword(String oldPassword)
      {
         this.oldPassword = oldPassword;
      }

      public void setNewPassword(String newPassword)
      {
         this.newPassword = newPassword;
      }
   }
}
