/*
 * Implements CREATE GROUP. The constructor declares a group name and an optional quoted
 * description, convertDslToSl copies both into a Definition, and invoke passes them to the
 * security manager's createGroup, returning an empty response.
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

public class CreateGroupOperation extends AbstractSecurityOperation
{
   private static final String NAME = "create group";
   
   public CreateGroupOperation()
   {
      super(true);
      createDSLSyntax(NAME);
      syntax.setAction("CREATE GROUP").addActionParameter(new IdentifierParameter("GroupName"));
      // The description is optional and is delimited by a single quote on each side, as in
      // description 'Example group.'
      syntax.addModifier(
            (AbstractModifier) new Modifier("DESCRIPTION", false)
            .addParameter(new StringParameter("Description", '\'', '\''))
            .setSyntaxHintSpace());
      
      syntax.setDescription("Creates a new group in the Fabric.");
      syntax.setExamples(
         "create group Group1\n" +
         "create group Group2 description 'Example group.'");
   }
   
   @Override
   public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
   {
      // Both values are read by the names declared in the constructor; Description is read here
      // even though its modifier is optional.
      return new Definition(
         statement.getParameter("GroupName").getValue(),
         statement.getParameter("Description").getValue());
   }
   
   @Override
   public SLResponse invoke(SLStatement statement, MFSession session, long timeoutMillis) throws Exception
   {
      final Definition definition = (Definition) statement;
      // Any exception thrown by createGroup propagates out of invoke, since nothing here catches
      // it.
      getSecurityManager(session).createGroup(definition.groupName, definition.description);
      return new SLResponse();
   }
   
   /**
    * Carries the two parsed values to invoke; it is labelled with NAME, like the syntax, and has
    * no setters.
    */
   public static class Definition extends AbstractSLStatement
   {
      private String groupName;
      private String description;
      
      public Definition(String groupName, String description)
      {
         super(NAME);
         this.groupName = groupName;
         this.description = description;
      }
      
      public String getGroupName()
      {
         return groupName;
      }
      
      public String getDescription()
      {
         return description;
      }
   }
}
