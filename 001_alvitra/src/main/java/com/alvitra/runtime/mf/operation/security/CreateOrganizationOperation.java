/*
 * Implements CREATE ORGANIZATION. The constructor declares an organization name and an optional
 * quoted description, convertDslToSl copies both into a Definition, and invoke passes them to the
 * security manager's createOrganization, returning an empty response.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractSecurityOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

public class CreateOrganizationOperation extends AbstractSecurityOperation
{
   private static final String NAME = "create organization";
   
   public CreateOrganizationOperation()
   {
      super(true);
      createDSLSyntax(NAME);
      // The organization name is declared under the parameter name Name, which convertDslToSl
      // reads back.
      syntax.setAction("CREATE ORGANIZATION").addActionParameter(new IdentifierParameter("Name"));
      // The description is optional and is delimited by a single quote on each side, as in
      // description 'Example organization.'
      syntax.addModifier(
            (AbstractModifier) new Modifier("DESCRIPTION", false)
            .addParameter(new StringParameter("Description", '\'', '\''))
            .setSyntaxHintSpace());
      
      syntax.setDescription("Creates a new organization in the Fabric.");
      syntax.setExamples(
         "create organization Org1\n" +
         "create organization Org2 description 'Example organization.'");
   }
   
   @Override
   public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
   {
      // Description is read along with Name even though its modifier is optional.
      return new Definition(
         statement.getParameter("Name").getValue(),
         statement.getParameter("Description").getValue());
   }
   
   @Override
   public SLResponse invoke(SLStatement statement, MFSession session, long timeoutMillis) throws Exception
   {
      final Definition definition = (Definition) statement;
      // Any exception thrown by createOrganization propagates out of invoke; on success the
      // response carries no text.
      getSecurityManager(session).createOrganization(definition.organizationName, definition.description);
      return new SLResponse();
   }
   
   /**
    * Carries the name and description read in convertDslToSl; the getters expose them and nothing
    * sets them afterwards.
    */
   public static class Definition extends AbstractSLStatement
   {
      private String organizationName;
      private String description;
      
      public Definition(String organizationName, String description)
      {
         super(NAME);
         this.organizationName = organizationName;
         this.description = description;
      }
      
      public String getOrganizationName()
      {
         return organizationName;
      }
      
      public String getDescription()
      {
         return description;
      }
   }
}
